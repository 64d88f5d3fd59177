/*
 * Resolves a colour for each VisPoint from a ColorGroup setting. The constructor reads the group
 * type once and keeps a fixed colour, an attribute looked up by name, and, in MAPPING mode, a
 * colour mapping. getColor then checks these in a fixed order for each point and time.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;

public class ColorProvider {
	
	private final NumericColorMapping numericMapping;
	private final DiscreteColorMapping discreteMapping;

	private final NumericAttribute numericAttribute;
	private final DiscreteAttribute discreteAttribute;

	private final int fixed;

	public ColorProvider(ColorGroup group, AttributesManager<? extends Attribute> attributesManager) {
		// fixed stays -1 unless the group type is FIXED, so an unresolved attribute or mapping
		// falls back to -1.
		int fixed = -1;
		NumericAttribute numericAttribute = null;
		DiscreteAttribute discreteAttribute = null;
		NumericColorMapping numericMapping = null;
		DiscreteColorMapping discreteMapping = null;
		switch (group.type) {
		case FIXED:
			fixed = group.colorFixed;
			break;
		case ATTRIBUTE:
			// Both instanceof checks run independently; an attribute matching neither leaves both
			// fields null, and getColor then returns fixed.
			Attribute attribute = attributesManager.getAttributeByName(group.attributeAttributeName);
			if (attribute instanceof NumericAttribute) {
				numericAttribute = (NumericAttribute) attribute;
			}
			if (attribute instanceof DiscreteAttribute) {
				discreteAttribute = (DiscreteAttribute) attribute;
			}
			break;
		case MAPPING:
			attribute = attributesManager.getAttributeByName(group.mappingAttributeName);
			if (attribute instanceof NumericAttribute) {
				numericAttribute = (NumericAttribute) attribute;
			}
			if (attribute instanceof DiscreteAttribute) {
				discreteAttribute = (DiscreteAttribute) attribute;
			}
			// A mapping that is neither numeric nor discrete, null included, leaves both mapping
			// fields null.
			ColorMapping colorMapping = group.getColorMappingProvider().getColorsForAttribute(group.mappingAttributeName);
			if (colorMapping instanceof NumericColorMapping) {
				numericMapping = (NumericColorMapping) colorMapping;
			} else if (colorMapping instanceof DiscreteColorMapping) {
				discreteMapping = (DiscreteColorMapping) colorMapping;
			}
			break;
		default:
		}

		this.fixed = fixed;
		this.numericAttribute = numericAttribute;
		this.discreteAttribute = discreteAttribute;
		this.numericMapping = numericMapping;
		this.discreteMapping = discreteMapping;
	}

	public int getColor(VisPoint pt, float time) {
		// A numeric attribute takes precedence over a discrete one when both fields are set.
		if (this.numericAttribute != null) {
			double value = this.numericAttribute.getValue(pt.id, time);
			if (this.numericMapping == null) {
				// Without a mapping the attribute value itself is the colour, truncated toward
				// zero; e.g. 255.9 becomes 255.
				return (int) value;
			} else {
				return this.numericMapping.getColor(value);
			}
		}
		if (this.discreteAttribute != null && this.discreteMapping != null) {
			// A discrete attribute needs a discrete mapping; without one (as in ATTRIBUTE mode)
			// the fallback colour below is used.
			return this.discreteMapping.getColor(this.discreteAttribute.getValue(pt.id, time));
		}
		return this.fixed;
	}

}
