/*
 * Wraps one stop area together with its transit schedule layer and that layer's schedule, so query
 * actions can reach all three.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.queries.AbstractQueryObject;

public class TransitAreaObject extends AbstractQueryObject {

	private final TransitScheduleLayer layer;
	private final TransitSchedule schedule;
	private final StopArea area;

	public TransitAreaObject(final TransitScheduleLayer layer, final StopArea area) {
		// With a name, the label reads like "Stop Area Main (5)". With a null name it falls back
		// to "Stop Area 5".
		super("Stop Area " + (area.getName() == null ? area.getId() : area.getName() + " (" + area.getId() + ")"));
		this.layer = layer;
		// The schedule is read from the layer once, here, and that reference is kept.
		this.schedule = layer.getSchedule();
		this.area = area;
	}

	public TransitScheduleLayer getTransitScheduleLayer() {
		return this.layer;
	}

	public TransitSchedule getTransitSchedule() {
		return this.schedule;
	}

	public StopArea getStopArea() {
		return this.area;
	}

}
