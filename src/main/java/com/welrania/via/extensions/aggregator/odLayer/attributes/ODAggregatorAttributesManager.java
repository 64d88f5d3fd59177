package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;

/**
 * Holds the OD attributes of the OD layer, one per data source; other attributes are refused.
 */
public class ODAggregatorAttributesManager extends AttributesManager<ODAggregatorAttribute> {
	/**
	 * Attributes of any other type are dropped without an error, so the manager only ever holds OD
	 * attributes.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		if (attribute instanceof ODAggregatorAttribute) {
			add((ODAggregatorAttribute) attribute);
		}
	}
}
