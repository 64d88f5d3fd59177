package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;

import java.util.Collections;
import java.util.List;

/**
 * A connection found by the router: walks and rides, in the order they are made.
 */
public class RaptorRoute {

	private final List<RoutePart> parts;

	RaptorRoute(final List<RoutePart> parts) {
		// A view, not a copy: the list passed in must not be changed afterwards.
		this.parts = Collections.unmodifiableList(parts);
	}

	public List<RoutePart> getParts() {
		return this.parts;
	}

	/**
	 * One walk or ride of a connection. A walk has no line and route; its stops are {@code null} where it
	 * starts at the start point or ends at the end point.
	 */
	public static class RoutePart {
		public final TransitStopFacility fromStop;
		public final TransitStopFacility toStop;
		/**
		 * null for walks.
		 */
		public final String mode;
		public final TransitLine line;
		public final TransitRoute route;
		/** time the passenger sets off: the start of the walk, or the arrival at the boarding stop */
		public final double depTime;
		/** time the vehicle leaves the boarding stop; undefined for walks */
		public final double ptDepartureTime;
		/**
		 * For a ride, the arrival at the stop left; for the last walk, the arrival at the end
		 * point.
		 */
		public final double arrivalTime;
		/** metres, along the beeline between the stops passed */
		public final double distance;

		RoutePart(final TransitStopFacility fromStop, final TransitStopFacility toStop, final String mode,
				final TransitLine line, final TransitRoute route, final double depTime, final double ptDepartureTime,
				final double arrivalTime, final double distance) {
			this.fromStop = fromStop;
			this.toStop = toStop;
			this.mode = mode;
			this.line = line;
			this.route = route;
			this.depTime = depTime;
			this.ptDepartureTime = ptDepartureTime;
			this.arrivalTime = arrivalTime;
			this.distance = distance;
		}
	}

}
