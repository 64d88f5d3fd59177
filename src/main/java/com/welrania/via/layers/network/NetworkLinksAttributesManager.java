package com.welrania.via.layers.network;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttributeWrapper;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttributeWrapper;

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
	 * General discrete or numeric attributes, as the file based factory gives them, are wrapped
	 * into link attributes. Anything else is logged and left out.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		// Link attributes are checked first, so one that is also discrete or numeric is added as
		// it is and never wrapped.
		if (attribute instanceof LinkAttribute) {
			add((LinkAttribute) attribute);
		} else if (attribute instanceof DiscreteAttribute) {
			add(new DiscreteLinkAttributeWrapper((DiscreteAttribute) attribute));
		} else if (attribute instanceof NumericAttribute) {
			add(new NumericLinkAttributeWrapper((NumericAttribute) attribute));
		} else {
			// The call returns normally here as well, so only the log shows that the attribute was
			// left out.
			log.warn("Not a link attribute, not added: " + attribute);
		}
	}

	public NetworkLayer getLayer() {
		return layer;
	}

}
