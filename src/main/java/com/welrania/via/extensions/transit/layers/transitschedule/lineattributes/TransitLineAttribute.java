package com.welrania.via.extensions.transit.layers.transitschedule.lineattributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * Represents an attribute with values that are associated to transit lines.
 */
public interface TransitLineAttribute extends Attribute {

}
