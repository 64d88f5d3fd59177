/*
 * Exposes each link's id, as text, as a discrete link attribute that cannot be removed. Ids never
 * change, so the time argument is ignored and there is never new data. Its default color and float
 * mappings each hold a single rule under the key "*", giving every id the same color and the same
 * value.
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

public class LinkIdAttribute extends AbstractAttribute implements DiscreteLinkAttribute {
	private final NetworkLayer network;
	public static final String VALUE_NAME = "Link Id";

	public LinkIdAttribute(AttributeFactory factory, String uuid, NetworkLayer network) {
		super(factory, uuid);
		this.network = network;
	}

	@Override
	public String getValue(Link link, float time) {
		// The Link overload reads the id from the link; the Id overload below uses the id it is
		// given directly.
		return link.getId().toString();
	}

	@Override
	public String getValue(Id linkId, float time) {
		// Does not consult the network, so the same string comes back whether or not a link with
		// this id exists.
		return linkId.toString();
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public void remove() {

	}

	@Override
	public String getName() {
		return VALUE_NAME;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	/**
	 * Sends one id string per link, each with weight 1.0, and stops as soon as the listener
	 * returns false.
	 */
	public void listValues(DiscreteValueListener listener) {
		NetworkLayer.LinkIterator linkIter = network.linkIterator();
		while(linkIter.hasNext()) {
			Link link = linkIter.next();
			if (!listener.addValue(link.getId().toString(), 1.0)) {
				return;
			}
		}
	}

	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		// Adds the single "*" rule, with the color built from four channel values by
		// ColorUtils.color2int.
		colors.addMapping("*", ColorUtils.color2int(76, 76, 76, 255));
		return colors;
	}

	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		// Uses the same "*" key as the color rules, mapping to 1.
		map.addMapping("*", 1);
		return map;
	}
}
