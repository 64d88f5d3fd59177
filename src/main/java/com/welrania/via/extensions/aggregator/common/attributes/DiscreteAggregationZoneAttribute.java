/*
 * Base for text-valued zone attributes: subclasses supply the value of a zone, and the id lookup,
 * the listing and the default mappings are built on top of it.
 */
package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;

/**
 * A textual zone attribute.
 */
public abstract class DiscreteAggregationZoneAttribute extends AggregationZoneAttribute implements DiscreteAttribute {

	public DiscreteAggregationZoneAttribute(AttributeFactory factory, String uuid, String name, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid, name, layer);
	}

	public abstract String getValue(AggregationZone zone, float time);

	@Override
	public String getValue(Id id, float time) {
		// An id with no zone in the current aggregation, or no aggregation at all, yields null.
		AggregationZone zone = findZone(id);
		return zone == null ? null : getValue(zone, time);
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// Each zone contributes its value once, with weight 1.0 and time NaN; listing stops as
		// soon as the listener returns false.
		for (AggregationZone zone : layer.getZones()) {
			if (!listener.addValue(getValue(zone, Float.NaN), 1.0)) {
				return;
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		// The default colour and size mappings each hold one entry under the key "*": red and 1.0
		// respectively.
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		mapping.addMapping("*", Color.RED.getRGB());
		return mapping;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1.0f);
		return mapping;
	}
}
