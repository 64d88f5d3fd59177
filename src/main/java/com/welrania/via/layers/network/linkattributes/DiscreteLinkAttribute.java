package com.welrania.via.layers.network.linkattributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.layers.network.Link;

/**
 * A discrete attribute of links that can be read by Link as well as by id.
 */
public interface DiscreteLinkAttribute extends LinkAttribute, DiscreteAttribute {
	/**
	 * Link-level lookup; the value comes from the attribute data for this link at the given time.
	 */
	public String getValue(Link link, float time);
}
