/*
 * Discrete attribute of transit routes whose string value is looked up from a line, one of its
 * routes, and a time.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.via.data.attributes.DiscreteAttribute;

public interface DiscreteTransitRouteAttribute extends TransitRouteAttribute, DiscreteAttribute {

	String getValue(TransitLine line, TransitRoute route, float time);
}
