package com.welrania.via.layers.network.linkattributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * Marker for attributes that belong to network links.
 */
public interface LinkAttribute extends Attribute {

}
