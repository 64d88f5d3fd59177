/*
 * Bundles one scheduled departure of a transit route (line, route, departure id and departure
 * time) in final public fields, so it can be sorted and shown as a table row.
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;

class DepartureInfo {

	public final TransitLine line;
	public final TransitRoute route;
	public final Id departureId;
	public final double depTime;

	public DepartureInfo(TransitLine line, TransitRoute route, Id departureId, double depTime) {
		this.line = line;
		this.route = route;
		this.departureId = departureId;
		this.depTime = depTime;
	}
}
