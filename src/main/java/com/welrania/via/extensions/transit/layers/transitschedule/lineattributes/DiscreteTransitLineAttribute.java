/*
 * Discrete attribute of transit lines whose value for a given line and time is a string.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.lineattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.via.data.attributes.DiscreteAttribute;

public interface DiscreteTransitLineAttribute extends TransitLineAttribute, DiscreteAttribute {

	String getValue(TransitLine line, float time);

}
