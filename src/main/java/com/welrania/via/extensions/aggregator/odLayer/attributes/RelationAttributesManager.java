package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;

/**
 * Holds the attributes relations of the OD layer are styled by; only relation attributes are
 * accepted.
 */
public class RelationAttributesManager extends AttributesManager<Attribute> {
	/**
	 * Only RelationAggregatorAttribute instances are kept; anything else is ignored without an
	 * error.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		if (attribute instanceof RelationAggregatorAttribute) {
			add(attribute);
		}
	}
}
