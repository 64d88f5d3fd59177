package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;

import java.util.List;

/**
 * One route of a transit line: the sequence of stops served (the route profile), the links driven
 * and the departures from the first stop.
 */
public interface TransitRoute {

	public Id getId();

	/**
	 * @return the free-text description, or {@code null} if there is none
	 */
	public String getDescription();

	/**
	 * The reader stores this trimmed and interned. It is null when the route has no transportMode
	 * element.
	 */
	public String getTransportMode();

	/**
	 * @return the stops in the order they are served; a stop facility may occur more than once
	 */
	public List<TransitRouteStop> getStops();

	/**
	 * @return the links the vehicles drive along, or {@code null} if the route has none
	 */
	public NetworkRoute getRoute();

	/**
	 * @return the departures in the order they were added
	 */
	public List<Departure> getDepartures();

	/**
	 * @return the departure with the given id, or {@code null} if this route has none
	 */
	public Departure getDeparture(Id departureId);

	public int getNumberOfDepartures();

	/**
	 * Holds the attributes that appear inside the route element. Departure attributes are kept on
	 * each departure.
	 */
	public Attributes getAttributes();

}
