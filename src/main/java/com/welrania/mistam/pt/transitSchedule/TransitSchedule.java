package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.Collection;

/**
 * A public transport schedule: the stop facilities and the transit lines serving them.
 */
public interface TransitSchedule {

	/**
	 * @return all transit lines, in the order they were added
	 */
	public Collection<TransitLine> getTransitLines();

	/**
	 * @return the line with the given id, or {@code null} if the schedule has none
	 */
	public TransitLine getTransitLine(Id lineId);

	/**
	 * Counts lines with distinct ids.
	 */
	public int getNumberOfTransitLines();

	/**
	 * @return all stop facilities, in the order they were added
	 */
	public Collection<TransitStopFacility> getFacilities();

	/**
	 * @return the stop facility with the given id, or {@code null} if the schedule has none
	 */
	public TransitStopFacility getFacility(Id stopId);

	/**
	 * Counts facilities with distinct ids.
	 */
	public int getNumberOfFacilities();

	/**
	 * Holds the attributes placed directly under the schedule element.
	 */
	public Attributes getAttributes();

}
