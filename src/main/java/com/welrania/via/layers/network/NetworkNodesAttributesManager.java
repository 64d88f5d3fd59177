package com.welrania.via.layers.network;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttributeWrapper;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttributeWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The node attributes of one network layer.
 */
public class NetworkNodesAttributesManager extends AttributesManager<NodeAttribute> {

	private static final Logger log = LogManager.getLogger(NetworkNodesAttributesManager.class);

	/**
	 * @param layer the layer whose nodes carry the attributes
	 */
	NetworkNodesAttributesManager(NetworkLayer layer) {
	}

	/**
	 * General discrete or numeric attributes, as the file based factory gives them, are wrapped
	 * into node attributes. Anything else is logged and left out.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		// Node attributes are checked first, so one that is also discrete or numeric is added as
		// it is and never wrapped.
		if (attribute instanceof NodeAttribute) {
			add((NodeAttribute) attribute);
		} else if (attribute instanceof DiscreteAttribute) {
			add(new DiscreteNodeAttributeWrapper((DiscreteAttribute) attribute));
		} else if (attribute instanceof NumericAttribute) {
			add(new NumericNodeAttributeWrapper((NumericAttribute) attribute));
		} else {
			// The call returns normally here as well, so only the log shows that the attribute was
			// left out.
			log.warn("Not a node attribute, not added: " + attribute);
		}
	}

}
