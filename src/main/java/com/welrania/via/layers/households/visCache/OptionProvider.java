/*
 * Resolves an Option for each VisPoint from an OptionGroup, in the same layout as the colour and
 * float providers. The constructor fixes an option, an attribute and a mapping from the group
 * type. getOption then consults the numeric attribute, then the discrete attribute, then the fixed
 * option.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

public class OptionProvider<T> {
	
	private final NumericOptionMapping<T> numericMapping;
	private final DiscreteOptionMapping<T> discreteMapping;

	private final NumericAttribute numericAttribute;
	private final DiscreteAttribute discreteAttribute;

	private final Option<T> fixed;

	public OptionProvider(OptionGroup<T> group, AttributesManager<? extends Attribute> attributesManager) {
		// fixed stays null unless the group is FIXED, so in the other modes getOption returns null
		// when no attribute was resolved.
		Option<T> fixed = null;
		NumericAttribute numericAttribute = null;
		DiscreteAttribute discreteAttribute = null;
		NumericOptionMapping<T> numericMapping = null;
		DiscreteOptionMapping<T> discreteMapping = null;
		switch (group.type) {
		case FIXED:
			fixed = group.optionFixed;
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
			// The casts below are unchecked: because of erasure, the runtime verifies only the
			// mapping class and not its type parameter T.
			OptionMapping<T> optionMapping = group.getOptionMappingProvider().getOptionMappingForAttribute(group.mappingAttributeName);
			if (optionMapping instanceof NumericOptionMapping) {
				numericMapping = (NumericOptionMapping<T>) optionMapping;
			} else if (optionMapping instanceof DiscreteOptionMapping) {
				discreteMapping = (DiscreteOptionMapping<T>) optionMapping;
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

	public Option<T> getOption(VisPoint pt, float time) {
		if (this.numericAttribute != null) {
			double value = this.numericAttribute.getValue(pt.id, time);
			// Unlike the colour and float providers, the numeric value always goes through the
			// mapping; there is no raw-value path.
			return this.numericMapping.getValue(value);
		}
		if (this.discreteAttribute != null) {
			// The point's discrete value at this time is looked up in the discrete mapping
			// resolved in the constructor.
			return this.discreteMapping.getValue(this.discreteAttribute.getValue(pt.id, time));
		}
		return this.fixed;
	}
	
}
