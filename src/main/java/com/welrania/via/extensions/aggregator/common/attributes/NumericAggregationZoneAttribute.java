package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;

/**
 * A numeric zone attribute. By default it holds the values the layer aggregated per zone; zones
 * without a value get the default value set with them.
 */
public class NumericAggregationZoneAttribute extends AggregationZoneAttribute implements NumericAttribute {
	/**
	 * This class only swaps the reference; the map passed to setValues is stored as given, not
	 * copied. Volatile so readers on other threads see the latest map.
	 */
	private volatile Map<AggregationZone, Double> values = Collections.emptyMap();
	private volatile double defaultValue = 0;

	public NumericAggregationZoneAttribute(AttributeFactory factory, String uuid, String name, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid, name, layer);
	}

	/**
	 * Replaces all values at once.
	 */
	public void setValues(Map<AggregationZone, Double> values, double defaultValue) {
		// The default is written before the map, so a reader that sees the new map also sees the
		// default that came with it.
		this.defaultValue = defaultValue;
		this.values = values;
	}

	public double getValue(AggregationZone zone, float time) {
		Double value = values.get(zone);
		return value == null ? defaultValue : value;
	}

	@Override
	public double getValue(Id id, float time) {
		AggregationZone zone = findZone(id);
		// An id that matches no zone gives NaN, not the default value.
		return zone == null ? Double.NaN : getValue(zone, time);
	}

	/**
	 * Lists the value of every zone the layer holds data for.
	 */
	@Override
	public void listValues(NumericValueListener listener) {
		for (AggregationZone zone : layer.getZones()) {
			// Each zone counts with weight 1.0 and time NaN. A false return from the listener ends
			// the listing early.
			if (!listener.addValue(getValue(zone, Float.NaN), 1.0)) {
				return;
			}
		}
	}

	/**
	 * White at the smallest zone value to red at the largest (0 to 1 while no zone has a value).
	 */
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		double[] range = getRange();
		NumericColorMapping mapping = new NumericColorMapping();
		mapping.addColor(range[0], Color.WHITE.getRGB());
		mapping.addColor(range[1], Color.RED.getRGB());
		return mapping;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		double[] range = getRange();
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(range[0], 1.0f);
		mapping.addMapping(range[1], 10.0f);
		return mapping;
	}

	private double[] getRange() {
		// Starts inverted so the first value sets both ends. NaN values are skipped.
		double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
		listValues((value, duration) -> {
			if (!Double.isNaN(value)) {
				range[0] = Math.min(range[0], value);
				range[1] = Math.max(range[1], value);
			}
			return true;
		});
		// Still inverted means no zone had a number.
		if (range[0] > range[1]) {
			return new double[] {0, 1};
		}
		// A single distinct value, e.g. 5, becomes 5 to 6, so the two mapping stops differ.
		if (range[0] == range[1]) {
			range[1] = range[0] + 1;
		}
		return range;
	}
}
