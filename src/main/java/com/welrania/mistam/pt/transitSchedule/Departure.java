package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

/**
 * One departure of a transit route: the time a vehicle leaves the route's first stop.
 */
public interface Departure {

	/**
	 * Unique within its route. A departure added with the same id replaces the earlier one.
	 */
	public Id getId();

	/**
	 * @return seconds after midnight
	 */
	public double getDepartureTime();

	/**
	 * @return the vehicle serving this departure, or {@code null} if none is given
	 */
	public Id getVehicleId();

	public Attributes getAttributes();

}
