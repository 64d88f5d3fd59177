/*
 * Numeric attribute of transit lines whose value for a given line and time is a double.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.lineattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.via.data.attributes.NumericAttribute;

public interface NumericTransitLineAttribute extends TransitLineAttribute, NumericAttribute {

	double getValue(TransitLine line, float time);
}
