/*
 * Numeric attribute that can also be read per stop area at a given time, besides the generic
 * numeric access.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;

public interface NumericTransitAreaAttribute extends TransitAreaAttribute, NumericAttribute {

	double getValue(StopArea area, float time);
	
}
