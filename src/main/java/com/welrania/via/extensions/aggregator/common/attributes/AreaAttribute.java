/*
 * Exposes each zone's area as a fixed numeric zone attribute; the time argument is ignored and the
 * attribute cannot be removed.
 */
package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;

/**
 * The area of each zone, in the squared unit of the coordinates.
 */
public class AreaAttribute extends NumericAggregationZoneAttribute {
	public static final String NAME = "Area";

	public AreaAttribute(AttributeFactory factory, String uuid, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid, NAME, layer);
	}

	@Override
	public double getValue(AggregationZone zone, float time) {
		// Overrides the stored-value lookup, so values set through setValues are never consulted.
		return zone.getArea();
	}

	@Override
	public boolean isRemovable() {
		return false;
	}
}
