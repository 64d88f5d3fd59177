package com.welrania.via.layers.network;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The link attributes of one network layer.
 */
public class NetworkLinksAttributesManager extends AttributesManager<LinkAttribute> {

	private static final Logger log = LogManager.getLogger(NetworkLinksAttributesManager.class);

	private final NetworkLayer layer;

	NetworkLinksAttributesManager(NetworkLayer layer) {
		this.layer = layer;
	}

	/**
	 * Only link attributes are taken; callers wrap general attributes into link attributes first.
	 * Anything else is logged and left out.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		if (attribute instanceof LinkAttribute) {
			add((LinkAttribute) attribute);
		} else {
			log.warn("Not a link attribute, not added: " + attribute);
		}
	}

	public NetworkLayer getLayer() {
		return layer;
	}

}
