/*
 * Derives a read-only discrete attribute from a route's stop sequence. The value is the name of
 * the route's first stop facility, or the facility id when the name is null or empty. getValue
 * handles one route, and listValues walks all routes of all lines in the schedule. Both go through
 * getStopName, so they yield the same text for a route. Nothing is stored, so remove does nothing
 * and hasNewData always answers false.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Route based attribute exposing the name of a route's first stop, or its id if the stop has no name.
 */
public class FirstStopRouteAttribute extends AbstractAttribute implements DiscreteTransitRouteAttribute {

	private final TransitSchedule schedule;

	public FirstStopRouteAttribute(AttributeFactory factory, String uuid, TransitSchedule schedule) {
		super(factory, uuid);
		this.schedule = schedule;
	}

	@Override
	public String getValue(TransitLine line, TransitRoute route, float time) {
		// The route must have at least one stop, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		TransitStopFacility stop = route.getStops().get(0).getStopFacility();
		return getStopName(stop);
	}

	@Override
	public String getValue(Id id, float time) {
		return null;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		mapping.addMapping("*", 0xFFFF0000);
		return mapping;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1f);
		return mapping;
	}

	@Override
	public String getName() {
		return "Route Origin";
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public void remove() { }

	private String getStopName(TransitStopFacility stop) {
		String name = stop.getName();
		// An empty name is treated like a missing one, so the id text is used in both cases.
		if (name == null || name.isEmpty()) name = stop.getId().toString();
		return name;
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				TransitStopFacility stop = route.getStops().get(0).getStopFacility();
				// There is no null check here: every route contributes exactly one value with
				// weight 1.0.
				listener.addValue(getStopName(stop), 1.0);
			}
		}
	}

}
