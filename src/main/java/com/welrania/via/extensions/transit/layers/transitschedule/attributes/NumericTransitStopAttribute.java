/*
 * Numeric attribute that can be read for a single transit stop facility at a given time.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.data.attributes.NumericAttribute;

public interface NumericTransitStopAttribute extends TransitStopAttribute, NumericAttribute {

	double getValue(TransitStopFacility stop, float time);
	
}
