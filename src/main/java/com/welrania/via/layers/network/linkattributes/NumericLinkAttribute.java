package com.welrania.via.layers.network.linkattributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.Link;

/**
 * A numeric attribute of links that can be read by Link as well as by id.
 */
public interface NumericLinkAttribute extends LinkAttribute, NumericAttribute {
	/**
	 * Link-level lookup; the value comes from the attribute data for this link at the given time.
	 */
	public double getValue(Link link, float time);
}
