/*
 * Numeric attribute of transit routes whose value for a route and time is a double.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.via.data.attributes.NumericAttribute;

public interface NumericTransitRouteAttribute extends TransitRouteAttribute, NumericAttribute {

	public double getValue(TransitRoute route, float time);
}
