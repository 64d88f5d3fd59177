package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

/**
 * A place where transit vehicles stop to let passengers board and alight.
 */
public interface TransitStopFacility {

	public Id getId();

	/**
	 * @return the name, or {@code null} if the stop has none
	 */
	public String getName();

	/**
	 * Built from the x and y attributes as written in the file. No coordinate transformation is
	 * applied.
	 */
	public Coord getCoord();

	/**
	 * @return {@code true} if a vehicle serving this stop blocks the lane for other traffic
	 */
	public boolean getIsBlockingLane();

	/**
	 * @return the network link the stop lies on, or {@code null} if none is given
	 */
	public Id getLinkId();

	/**
	 * Never null. The reader adds the stop's attributes here.
	 */
	public Attributes getAttributes();

}
