/*
 * Exposes each link's capacity as a numeric link attribute that cannot be removed. Values come
 * straight from the Link, so the time argument is ignored and the attribute never reports new
 * data. It also supplies default color and float mappings keyed on capacity values.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class CapacityAttribute extends AbstractAttribute implements NumericLinkAttribute {
	private final NetworkLayer layer;

	public CapacityAttribute(AttributeFactory factory, String uuid, NetworkLayer layer) {
		super(factory, uuid);
		this.layer = layer;
	}

	@Override
	public double getValue(Link link, float time) {
		return link.getCapacity();
	}

	@Override
	public double getValue(Id entityId, float time) {
		// Looks the link up in the layer by its id and then reads its capacity, like the Link
		// overload.
		return layer.getLink(entityId).getCapacity();
	}

	@Override
	public boolean hasNewData(float newTime) {
		// Capacity does not change over time here, so callers never need to refresh.
		return false;
	}

	@Override
	public void remove() {
	}

	@Override
	public String getName() {
		return "Capacity";
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	/**
	 * Sends one value per link, each with weight 1.0, and stops as soon as the listener returns
	 * false.
	 */
	public void listValues(NumericValueListener listener) {
		NetworkLayer.LinkIterator linkIter = layer.linkIterator();
		while(linkIter.hasNext()) {
			Link link = linkIter.next();
			if (!listener.addValue(link.getCapacity(), 1.0)) {
				return;
			}
		}
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// Stops at capacities 300, 1000 and 2000, with the colors given as 32-bit integers.
		ramp.addColor(300.0, 0xFFFF0000);
		ramp.addColor(1000.0, 0xFFFFFF00);
		ramp.addColor(2000.0, 0xFF00FF00);
		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		// Higher capacity maps to a larger number: 300 gives 1, 1000 gives 2 and 2000 gives 4.
		map.addMapping(300, 1f);
		map.addMapping(1000, 2f);
		map.addMapping(2000, 4f);
		return map;
	}
}
