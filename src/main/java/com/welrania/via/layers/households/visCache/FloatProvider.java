/*
 * Resolves a float for each VisPoint from a FloatGroup, following the same scheme as the colour
 * provider. The constructor picks a fixed value, a named attribute and, in MAPPING mode, a float
 * mapping. getFloat reads the numeric attribute first, then the discrete one, then the fixed
 * value, and NaN marks a point that has no float value.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class FloatProvider {
	
	private final NumericFloatMapping numericMapping;
	private final DiscreteFloatMapping discreteMapping;

	private final NumericAttribute numericAttribute;
	private final DiscreteAttribute discreteAttribute;

	private final float fixed;

	public FloatProvider(FloatGroup group, AttributesManager<? extends Attribute> attributesManager) {
		// NaN unless the group is FIXED, so in the other modes a name that resolves to no numeric
		// or discrete attribute gives NaN for every point.
		float fixed = Float.NaN;
		NumericAttribute numericAttribute = null;
		DiscreteAttribute discreteAttribute = null;
		NumericFloatMapping numericMapping = null;
		DiscreteFloatMapping discreteMapping = null;
		switch (group.type) {
		case FIXED:
			fixed = group.floatFixed;
			break;
		case ATTRIBUTE:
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
			// Only a numeric or discrete mapping is kept; any other result, null included, leaves
			// both mapping fields null.
			FloatMapping floatMapping = group.getFloatMappingProvider().getFloatMappingForAttribute(group.mappingAttributeName);
			if (floatMapping instanceof NumericFloatMapping) {
				numericMapping = (NumericFloatMapping) floatMapping;
			} else if (floatMapping instanceof DiscreteFloatMapping) {
				discreteMapping = (DiscreteFloatMapping) floatMapping;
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

	public float getFloat(VisPoint pt, float time) {
		// A numeric attribute wins over a discrete one when both fields are set.
		if (this.numericAttribute != null) {
			double value = this.numericAttribute.getValue(pt.id, time);
			if (this.numericMapping == null) {
				// Without a mapping the attribute value is used directly, narrowed from double to
				// float; e.g. 2.5 stays 2.5.
				return (float) value;
			} else {
				return this.numericMapping.getValue(value);
			}
		}
		if (this.discreteAttribute != null) {
			// discreteMapping is null unless the group is MAPPING with a discrete mapping; a
			// discrete attribute without one has no float value, so NaN is returned.
			if (this.discreteMapping == null) {
				return Float.NaN;
			}
			return this.discreteMapping.getValue(this.discreteAttribute.getValue(pt.id, time));
		}
		return this.fixed;
	}
	
}
