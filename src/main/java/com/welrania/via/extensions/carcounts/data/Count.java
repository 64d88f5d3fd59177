package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

import java.util.Map;

/**
 * All CarCountsObject implementations will represent an entity identified by
 * its {@link #getLinkId()} method. They may also contain several volumes
 * that represent a volume for a certain hour of the day.
 */
public interface Count
{

	/** @return Returns the id of the link on which the counting station is located */
	public Id getLinkId();

	/** @return Returns the unique id for the counting station */
	public String getCountingStationId();
	
	/** @return Returns the coordinate where the counting station is located */
	public Coord getCoord();

	/** @return Returns all volumes for this counting station */
	public Map<Integer, Volume> getVolumes();
}
