/*
 * Holds a selection of stop areas with their transit schedule layer and the schedule that layer
 * returned at construction time.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.queries.AbstractQueryObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TransitAreasObject extends AbstractQueryObject {

	private final TransitScheduleLayer layer;
	private final TransitSchedule schedule;
	private final List<StopArea> areas;

	public TransitAreasObject(final TransitScheduleLayer layer, final Collection<StopArea> areas) {
		// The label depends on the count. Zero gives "no stop area selected", one gives "Stop
		// Area" plus that area's id, and three give "3 stop areas selected".
		super(areas.isEmpty() ? "no stop area selected" : (areas.size() == 1 ? "Stop Area " + areas.iterator().next().getId().toString() : areas.size() + " stop areas selected"));
		this.layer = layer;
		this.schedule = layer.getSchedule();
		// Copying into a new list before wrapping it read-only means later changes to the caller's
		// collection are not seen. Callers of getStopAreas also cannot modify the list.
		final ArrayList<StopArea> tmp = new ArrayList<>(areas);
		this.areas = Collections.unmodifiableList(tmp);
	}

	public TransitScheduleLayer getTransitScheduleLayer() {
		return this.layer;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	public List<StopArea> getStopAreas() {
		return this.areas;
	}

}
