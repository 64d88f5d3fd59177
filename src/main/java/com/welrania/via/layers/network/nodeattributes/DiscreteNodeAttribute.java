/*
 * Declares a discrete attribute of network nodes whose string value is read per node and time.
 */
package com.welrania.via.layers.network.nodeattributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.network.Node;

public interface DiscreteNodeAttribute extends NodeAttribute, DiscreteAttribute {
	public String getValue(Node node, float time);
}
