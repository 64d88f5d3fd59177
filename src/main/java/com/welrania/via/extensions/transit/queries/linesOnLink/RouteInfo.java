/*
 * Holds one matched route with its line, the layer it came from, and that layer's schedule as read
 * when the object is built.
 */
package com.welrania.via.extensions.transit.queries.linesOnLink;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

// data of a serving transit route
class RouteInfo {
	final TransitScheduleLayer layer;
	final TransitSchedule schedule;
	final TransitLine line;
	final TransitRoute route;
	
	public RouteInfo(TransitScheduleLayer layer, TransitLine line, TransitRoute route) {
		this.layer = layer;
		// The layer must not be null, since its schedule is read here at once.
		this.schedule = layer.getSchedule();
		this.line = line;
		this.route = route;
	}
}
