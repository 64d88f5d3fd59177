/*
 * Discrete count-station attribute whose value is a station's name. It does not change over time,
 * so hasNewData is always false. listValues offers each station's name from the layer's count map
 * with weight 1, stopping when the listener returns false. The default rules use "*" to give every
 * value one colour and a width of 1.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class CountStationIdAttribute extends AbstractAttribute implements DiscreteCountAttribute {
	private final CarCountsLayer carCounts;
	public static final String VALUE_NAME = "Count Station Id";

	public CountStationIdAttribute(final AttributeFactory factory, final String uuid,
	        final CarCountsLayer carCounts) {
		super(factory, uuid);
		this.carCounts = carCounts;
	}

	@Override
	public String getValue(final CarCountsLayer.CountStationData count, final float time) {
		return count.name;
	}

	/**
	 * Returns the given id as a string, not a station name, so for one station the two getValue
	 * overloads can return different strings.
	 */
	@Override
	public String getValue(final Id linkId, final float time) {
		return linkId.toString();
	}

	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return VALUE_NAME;
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		for (final CarCountsLayer.CountStationData data : this.carCounts.getCountData().values()) {
			if (!listener.addValue(data.name, 1)) {
				return;
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		final DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping("*", ColorUtils.color2int(76, 76, 76, 255));
		return colors;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		// use a thin line
		final DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping("*", 1.0f);
		return map;
	}

	@Override
	public void remove() {
		// no resources to clean up
	}

}
