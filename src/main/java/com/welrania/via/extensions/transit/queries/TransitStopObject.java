/*
 * Wraps one stop facility with its transit schedule layer and that layer's schedule, for use by
 * the copy actions.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.AbstractQueryObject;

public class TransitStopObject extends AbstractQueryObject {

	private final TransitScheduleLayer layer;
	private final TransitSchedule schedule;
	private final TransitStopFacility stop;

	public TransitStopObject(final TransitScheduleLayer layer, final TransitStopFacility stop) {
		// With a name, the label reads like "Stop Central (12)". With a null name it falls back to
		// "Stop 12".
		super("Stop " + (stop.getName() == null ? stop.getId() : stop.getName() + " (" + stop.getId() + ")"));
		this.layer = layer;
		this.schedule = layer.getSchedule();
		this.stop = stop;
	}

	public TransitScheduleLayer getTransitScheduleLayer() {
		return this.layer;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	public TransitStopFacility getStopFacility() {
		return this.stop;
	}

}
