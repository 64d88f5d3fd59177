package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.TId;

/**
 * One entry of a route profile: a stop facility with the arrival and departure offsets relative to
 * the departure time at the first stop.
 */
public interface TransitRouteStop {

	/**
	 * The facility object is the one held by the schedule, so a single facility can be shared by
	 * several stops and routes.
	 */
	public TransitStopFacility getStopFacility();

	/**
	 * @return seconds after the route's departure, or {@code Time.getUndefinedTime()} if unknown
	 */
	public double getArrivalOffset();

	/**
	 * @return seconds after the route's departure, or {@code Time.getUndefinedTime()} if unknown
	 */
	public double getDepartureOffset();

	/**
	 * The id of this stop within its route: the facility id, "^" and the number of the visit to
	 * that facility along the route, starting at 1 (e.g. "stopA^1", and "stopA^2" for a route
	 * that serves stopA twice).
	 */
	public TId<TransitRouteStop> getRouteStopId();

}
