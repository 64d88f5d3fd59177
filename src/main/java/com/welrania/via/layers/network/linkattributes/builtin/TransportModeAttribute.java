/*
 * Exposes each link's allowed transport modes string as a discrete link attribute of one network
 * layer. Values come straight from Link.getModes and ignore the time argument. They never change,
 * so hasNewData always reports false and the attribute cannot be removed.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class TransportModeAttribute extends AbstractAttribute implements DiscreteLinkAttribute {

	private final NetworkLayer network;
	/**
	 * Display name, also returned by getName.
	 */
	public static final String VALUE_NAME = "Allowed Transport Mode";

	public TransportModeAttribute(AttributeFactory factory, String uuid,
			NetworkLayer network) {
		super(factory, uuid);
		this.network = network;
	}

	@Override
	public String getValue(Link link, float time) {
		return link.getModes();
	}

	@Override
	public String getValue(Id linkId, float time) {
		// Resolves the id through the layer passed at construction.
		return network.getLink(linkId).getModes();
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public void remove() {
		// nothing to do
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public String getName() {
		return VALUE_NAME;
	}

	/**
	 * Reports each link's mode string in link iterator order, passing 1 as the second argument,
	 * until the listener's addValue returns false.
	 */
	public void listValues(DiscreteValueListener listener) {
		NetworkLayer.LinkIterator linkIter = network.linkIterator();
		while (linkIter.hasNext()) {
			Link link = linkIter.next();
			if (!listener.addValue(link.getModes(), 1))
				break;
		}
	}

	/**
	 * Adds four rules in this order: the exact string "car,pt", strings containing car, strings
	 * containing pt, and a catch-all "*". How overlapping rules such as "car,pt" and "*car*" are
	 * resolved is left to DiscreteColorMapping. Each color is built by ColorUtils.color2int from
	 * four components, the last being 255 in every rule.
	 */
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping("car,pt", ColorUtils.color2int(64, 32, 32, 255));
		colors.addMapping("*car*", ColorUtils.color2int(64, 64, 64, 255));
		colors.addMapping("*pt*", ColorUtils.color2int(64, 0, 0, 255));
		colors.addMapping("*", ColorUtils.color2int(76, 76, 76, 255));
		return colors;
	}

	/**
	 * Only the exact value "pt" and strings matching "*car*" get float values, 1 and 2.
	 */
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping("pt", 1f);
		map.addMapping("*car*", 2f);
		// nothing else is mapped
		return map;
	}
}
