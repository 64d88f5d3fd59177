/*
 * Holds one entry of a route profile: a stop facility, its arrival and departure offsets, and a
 * route stop id built once from the facility id and the visit number.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.TId;

public class TransitRouteStopImpl implements TransitRouteStop {

	private final TransitStopFacility stopFacility;
	private final double arrivalOffset;
	private final double departureOffset;
	private final TId<TransitRouteStop> routeStopId;

	/**
	 * @param visit the number of this visit to the facility along the route, starting at 1
	 */
	public TransitRouteStopImpl(final TransitStopFacility stopFacility, final double arrivalOffset,
			final double departureOffset, final int visit) {
		this.stopFacility = stopFacility;
		this.arrivalOffset = arrivalOffset;
		this.departureOffset = departureOffset;
		// For facility "stopA" on its second visit this gives "stopA^2". The visit number must be
		// counted per route, as the schedule reader does, or two visits would share one id.
		this.routeStopId = TId.create(stopFacility.getId().toString() + "^" + visit);
	}

	@Override
	public TransitStopFacility getStopFacility() {
		return this.stopFacility;
	}

	@Override
	public double getArrivalOffset() {
		return this.arrivalOffset;
	}

	@Override
	public double getDepartureOffset() {
		return this.departureOffset;
	}

	@Override
	public TId<TransitRouteStop> getRouteStopId() {
		return this.routeStopId;
	}

}
