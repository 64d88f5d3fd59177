/*
 * Wraps a textual zone attribute so it can be listed among relation attributes, marked by a type
 * for one end of the relation; values come unchanged from the wrapped attribute.
 */
package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;

/**
 * A textual zone attribute read at one end of each relation; its name follows the zone
 * attribute's, e.g. "Name (to)".
 */
public class DiscreteRelationAggregatorAttribute extends DiscreteAggregationZoneAttribute implements RelationAggregatorAttribute {
	private final DiscreteAggregationZoneAttribute zoneAttribute;
	private final RelationAttributeType type;

	public DiscreteRelationAggregatorAttribute(DiscreteAggregationZoneAttribute zoneAttribute, RelationAttributeType type) {
		// Appending the type to the wrapped UUID gives each end its own id; the name is null
		// because getName is overridden.
		super(zoneAttribute.getFactory(), zoneAttribute.getUUID() + ":" + type, null, zoneAttribute.getLayer());
		this.zoneAttribute = zoneAttribute;
		this.type = type;
	}

	@Override
	public String getName() {
		// Built on every call, so a renamed zone attribute shows its new name here too.
		return RelationAggregatorAttribute.getAttributeName(zoneAttribute.getName(), type);
	}

	@Override
	public RelationAttributeType getRelationAttributeType() {
		return type;
	}

	@Override
	public String getValue(AggregationZone zone, float time) {
		// The type is not used here: the value is the wrapped attribute's for whatever zone the
		// caller passes.
		return zoneAttribute.getValue(zone, time);
	}
}
