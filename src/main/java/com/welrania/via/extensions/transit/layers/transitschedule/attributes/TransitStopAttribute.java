/*
 * Marker type for attributes whose values belong to transit stops.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface TransitStopAttribute extends Attribute {

}
