/*
 * Exposes each link's lane count as a numeric link attribute, read straight from the Link objects
 * of one network layer. Values ignore the time argument and never change, so hasNewData always
 * reports false and the attribute cannot be removed.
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

public class NumberOfLanesAttribute extends AbstractAttribute implements NumericLinkAttribute {
	private final NetworkLayer layer;

	public NumberOfLanesAttribute(AttributeFactory factory, String uuid, NetworkLayer layer) {
		super(factory, uuid);
		this.layer = layer;
	}

	@Override
	public double getValue(Link link, float time) {
		return link.getNumberOfLanes();
	}

	@Override
	public double getValue(Id linkId, float time) {
		// Looks the link up by id in the layer given at construction, so the id must belong to
		// that layer.
		return layer.getLink(linkId).getNumberOfLanes();
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public void remove() {
		// nothing to free up
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public String getName() {
		return "Number of Lanes";
	}

	/**
	 * Feeds every link's lane count to the listener, passing 1 as the second argument, and stops
	 * early once addValue returns false.
	 */
	public void listValues(NumericValueListener listener) {
		NetworkLayer.LinkIterator linkIter = layer.linkIterator();
		while (linkIter.hasNext()) {
			Link link = linkIter.next();
			if (!listener.addValue(link.getNumberOfLanes(), 1))
				break;
		}
	}
	
	/**
	 * Builds a new ramp on each call with three color stops keyed at 1, 2 and 3 lanes, so a caller
	 * can change the result without affecting later defaults.
	 */
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(1, 0xffff0000);
		ramp.addColor(2, 0xffffff00);
		ramp.addColor(3, 0xff00ff00);
		return ramp;
	}

	/**
	 * Maps lane counts 1, 2 and 3 to the same numbers as floats, one entry per count.
	 */
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(1, 1f);
		map.addMapping(2, 2f);
		map.addMapping(3, 3f);
		return map;
	}
}
