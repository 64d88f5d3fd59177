/*
 * Wraps a numeric zone attribute so it can be listed among relation attributes, marked by a type
 * for one end of the relation; values are taken unchanged from the wrapped attribute.
 */
package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;

/**
 * A numeric zone attribute read at one end of each relation; its name follows the zone
 * attribute's, e.g. "Area (from)".
 */
public class NumericRelationAggregatorAttribute extends NumericAggregationZoneAttribute implements RelationAggregatorAttribute {
	private final NumericAggregationZoneAttribute zoneAttribute;
	private final RelationAttributeType type;

	public NumericRelationAggregatorAttribute(NumericAggregationZoneAttribute zoneAttribute, RelationAttributeType type) {
		// The type suffix keeps the UUIDs of the two ends of one zone attribute apart; the name
		// stays null since getName is overridden.
		super(zoneAttribute.getFactory(), zoneAttribute.getUUID() + ":" + type, null, zoneAttribute.getLayer());
		this.zoneAttribute = zoneAttribute;
		this.type = type;
	}

	@Override
	public String getName() {
		// Derived anew on each call from the wrapped attribute's current name.
		return RelationAggregatorAttribute.getAttributeName(zoneAttribute.getName(), type);
	}

	@Override
	public RelationAttributeType getRelationAttributeType() {
		return type;
	}

	@Override
	public double getValue(AggregationZone zone, float time) {
		// Delegates directly: the caller supplies the zone of the relation end, and the type plays
		// no part here.
		return zoneAttribute.getValue(zone, time);
	}
}
