package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * Represents an attribute with values that are associated to transit routes.
 */
public interface TransitRouteAttribute extends Attribute {

}
