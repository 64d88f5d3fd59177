/*
 * Declares a numeric attribute of network nodes whose double value is read per node and time.
 */
package com.welrania.via.layers.network.nodeattributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Node;

public interface NumericNodeAttribute extends NodeAttribute, NumericAttribute {
	public double getValue(Node node, float time);
}
