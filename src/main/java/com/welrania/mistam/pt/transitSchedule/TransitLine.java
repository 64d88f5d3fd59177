package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.Collection;

/**
 * A transit line, grouping the routes that are published under one line id.
 */
public interface TransitLine {

	public Id getId();

	/**
	 * @return the routes of this line, in the order they were added
	 */
	public Collection<TransitRoute> getRoutes();

	/**
	 * @return the route with the given id, or {@code null} if this line has none
	 */
	public TransitRoute getRoute(Id routeId);

	/**
	 * Counts routes with distinct ids.
	 */
	public int getNumberOfRoutes();

	/**
	 * The returned object is filled in place by the schedule reader.
	 */
	public Attributes getAttributes();

}
