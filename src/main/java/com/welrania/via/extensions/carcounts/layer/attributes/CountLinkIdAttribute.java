/*
 * Discrete count-station attribute whose value is the id of the link a station counts, as a
 * string. It does not change over time, so hasNewData is always false. listValues walks the
 * layer's count map and offers each station's link id with weight 1, stopping when the listener
 * returns false, so a link with several stations is offered once per station. The default rules
 * use "*" to give every value one colour and a width of 1.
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

public class CountLinkIdAttribute extends AbstractAttribute implements DiscreteCountAttribute {
	private final CarCountsLayer carCounts;
	public static final String VALUE_NAME = "Count Link Id";

	public CountLinkIdAttribute(final AttributeFactory factory, final String uuid, final CarCountsLayer carCounts) {
		super(factory, uuid);
		this.carCounts = carCounts;
	}

	@Override
	public String getValue(final CarCountsLayer.CountStationData count, final float time) {
		return count.linkId.toString();
	}

	/**
	 * Returns the given id as a string, with no lookup in the count data.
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
			if (!listener.addValue(data.linkId.toString(), 1)) {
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
