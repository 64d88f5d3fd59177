package com.welrania.mistam.routes;

import com.welrania.utils.data.Id;

import java.util.List;

/**
 * A route along network links: it starts at the end of the start link, passes the links in
 * between and ends on the end link.
 */
public interface NetworkRoute extends Route {

	/**
	 * The start and end link may be the same. The reader builds such a route from a single link.
	 */
	Id getStartLinkId();

	/**
	 * The links between the start and the end link, without those two.
	 */
	List<Id> getLinkIds();

	Id getEndLinkId();

	/**
	 * The vehicle the route is driven with, or null if none is given.
	 */
	Id getVehicleId();

}
