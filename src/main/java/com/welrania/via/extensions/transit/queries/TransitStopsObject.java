/*
 * Holds a selection of stop facilities with their transit schedule layer and its schedule. The
 * copy actions read the list through getStopFacilities.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.AbstractQueryObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TransitStopsObject extends AbstractQueryObject {

	private final TransitScheduleLayer layer;
	private final TransitSchedule schedule;
	private final List<TransitStopFacility> stops;

	public TransitStopsObject(final TransitScheduleLayer layer, final Collection<TransitStopFacility> stops) {
		// Zero stops give the label "no stop selected", one gives "Stop" plus its id, and four
		// give "4 stops selected".
		super(stops.isEmpty() ? "no stop selected" : (stops.size() == 1 ? "Stop " + stops.iterator().next().getId().toString() : stops.size() + " stops selected"));
		this.layer = layer;
		this.schedule = layer.getSchedule();
		// Copying the stops and wrapping them read-only keeps the list fixed at the selection made
		// here. It also blocks changes made through the getter.
		final ArrayList<TransitStopFacility> tmp = new ArrayList<>(stops);
		this.stops = Collections.unmodifiableList(tmp);
	}

	public TransitScheduleLayer getTransitScheduleLayer() {
		return this.layer;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	public List<TransitStopFacility> getStopFacilities() {
		return this.stops;
	}

}
