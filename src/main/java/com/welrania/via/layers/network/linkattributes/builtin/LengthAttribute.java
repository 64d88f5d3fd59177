/*
 * Exposes each link's length as a numeric link attribute that cannot be removed. Values come
 * straight from the Link, so the time argument is ignored and the attribute never reports new
 * data. It also supplies default color and float mappings keyed on length values.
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

public class LengthAttribute extends AbstractAttribute implements NumericLinkAttribute {
	private final NetworkLayer layer;

	public LengthAttribute(AttributeFactory factory, String uuid, NetworkLayer layer) {
		super(factory, uuid);
		this.layer = layer;
	}

	@Override
	public double getValue(Link link, float time) {
		return link.getLength();
	}

	@Override
	public double getValue(Id linkId, float time) {
		// Looks the link up in the layer by its id before reading its length.
		return layer.getLink(linkId).getLength();
	}

	@Override
	public boolean hasNewData(float newTime) {
		// Length is fixed for a link, so callers never need to refresh.
		return false;
	}

	@Override
	public void remove() {
	}

	@Override
	public String getName() {
		return "Length";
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
			if (!listener.addValue(link.getLength(), 1.0)) {
				return;
			}
		}
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// Stops at lengths 10, 50 and 200, with the colors given as 32-bit integers.
		ramp.addColor(10.0, 0xFFFF0000);
		ramp.addColor(50.0, 0xFFFFFF00);
		ramp.addColor(200.0, 0xFF00FF00);
		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		// Shorter links map to larger numbers: 10 gives 4, 50 gives 2 and 200 gives 1.
		map.addMapping(10.0, 4f);
		map.addMapping(50.0, 2f);
		map.addMapping(200.0, 1f);
		return map;
	}
}
