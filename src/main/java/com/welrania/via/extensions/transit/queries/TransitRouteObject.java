/*
 * Wraps a transit route with its line, its transit schedule layer and that layer's schedule, so
 * actions can copy either the route id or the line id.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.AbstractQueryObject;

public class TransitRouteObject extends AbstractQueryObject {

	private final TransitScheduleLayer layer;
	private final TransitSchedule schedule;
	private final TransitLine line;
	private final TransitRoute route;

	public TransitRouteObject(final TransitScheduleLayer layer, final TransitLine line, final TransitRoute route) {
		// The label uses only the route id, as in "Transit route 7". The line is stored as given
		// and is not checked against the route.
		super("Transit route " + route.getId());
		this.layer = layer;
		this.schedule = layer.getSchedule();
		this.line = line;
		this.route = route;
	}

	public TransitScheduleLayer getTransitScheduleLayer() {
		return this.layer;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	public TransitLine getLine() {
		return this.line;
	}

	public TransitRoute getRoute() {
		return this.route;
	}

}
