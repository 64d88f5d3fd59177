package com.welrania.via.layers.network.nodeattributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * Marker for attributes that belong to network nodes.
 */
public interface NodeAttribute extends Attribute {

}
