/*
 * Immutable pair of a transit stop and a transit route that names a waiting-passengers query;
 * ListWaitingPassengersAction reads both parts to build its result.
 */
package com.welrania.via.extensions.transit.queries.waitingPassengers;

import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.queries.QueryObject;

public class ListWaitingPassengersObject implements QueryObject {
	private final TransitStopObject stop;
	private final TransitRouteObject route;

	public ListWaitingPassengersObject(final TransitStopObject stop, final TransitRouteObject route) {
		this.stop = stop;
		this.route = route;
	}

	/**
	 * Same label the action reports as its name.
	 */
	@Override
	public String getName() {
		return "List Waiting Passengers";
	}

	/**
	 * @return the stop
	 */
	public TransitStopObject getStop() {
		return this.stop;
	}

	/**
	 * @return the route
	 */
	public TransitRouteObject getRoute() {
		return this.route;
	}
}
