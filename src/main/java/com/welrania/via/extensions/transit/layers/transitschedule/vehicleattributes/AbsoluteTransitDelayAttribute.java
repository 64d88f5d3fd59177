/*
 * Measures how far a transit vehicle departs behind its timetable, as actual minus scheduled
 * departure time at a stop, so positive values mean late and negative values mean early. getValue
 * finds the vehicle's assignment at a time, the stop record TransitUtils returns for it, and the
 * matching route stop's offset from the departure. listValues walks every departure of every line
 * and route and reports one delay per recorded stop to a listener.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.util.List;

public final class AbsoluteTransitDelayAttribute extends AbstractAttribute implements NumericAttribute {

	private final Transit transit;
	private final TransitSchedule schedule;

	public AbsoluteTransitDelayAttribute(final AttributeFactory factory, final String uuid, final Transit transit, final TransitSchedule schedule) {
		super(factory, uuid);
		this.transit = transit;
		this.schedule = schedule;
	}

	@Override
	public String getName() {
		return "[PT] Absolute Delay";
	}

	/**
	 * Always true, since the delay depends on which stop record applies at the given time.
	 */
	@Override
	public boolean hasNewData(final float newTime) {
		return true;
	}

	@Override
	public double getValue(final Id vehicleId, final float time) {
		TransitAssignment assignment = this.transit.getTransitAssignmentForVehicle(vehicleId, time);
		// A vehicle with no assignment at this time reports 0, the same value as an on-time
		// departure; missing stop data, a missing line or a missing route below do likewise.
		if (assignment == null) {
			return 0;
		}
		TransitStopData stopData = TransitUtils.getStopAtOrBefore(assignment, time);
		if (stopData == null) {
			return 0;
		}
		TransitLine line = this.schedule.getTransitLine(assignment.lineId);
		TransitRoute route = line == null ? null : line.getRoute(assignment.routeId);
		if (route == null) {
			return 0;
		}
		Departure departure = route.getDeparture(assignment.departureId);
		float actualDepartureTime = stopData.departureTime;

		// NaN flags that no route stop matched the recorded stop.
		float scheduledDepartureTime = Float.NaN;
		// The loop never breaks, so if a route stop id occurs more than once, the last occurrence
		// sets the scheduled time.
		for (TransitRouteStop routeStop : route.getStops()) {
			if (routeStop.getRouteStopId().equals(stopData.routeStopId)) {
				// Example: a departure at 28800 plus an offset of 120 is scheduled for 28920; an
				// actual departure at 28950 yields +30, and one at 28900 yields -20.
				scheduledDepartureTime = (float) (departure.getDepartureTime() + routeStop.getDepartureOffset());
			}
		}
		if (Float.isNaN(scheduledDepartureTime)) {
			return 0;
		}
		return (actualDepartureTime - scheduledDepartureTime);
	}

	@Override
	public void listValues(final NumericValueListener listener) {
		for (TransitLine line : this.schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				for (Departure dep : route.getDepartures()) {
					// The assignment is looked up at the departure's own start time.
					TransitAssignment assignment = this.transit.getTransitAssignmentForVehicle(dep.getVehicleId(), dep.getDepartureTime());
					if (assignment == null) {
						// Skips only this unassigned departure; later departures are still
						// listed.
						continue;
					}
					List<TransitStopData> stopDataList = assignment.stopData;
					for (TransitRouteStop routeStop : route.getStops()) {
						TransitStopData stopData = null;
						// Linear search; the first stop record with this route stop id is used.
						for (TransitStopData stop : stopDataList) {
							if (stop.routeStopId.equals(routeStop.getRouteStopId())) {
								stopData = stop;
								break;
							}
						}
						// The first route stop without a record ends this departure, so later
						// stops are not listed even if they have records.
						if (stopData == null) {
							break;
						}
						double scheduledDepartureTime = dep.getDepartureTime() + routeStop.getDepartureOffset();
						double actualDepartureTime = stopData.departureTime;

						double delay = actualDepartureTime - scheduledDepartureTime;
						// Each recorded stop counts with weight 1; a false return from the
						// listener ends the whole listing, not just this departure.
						if (!listener.addValue(delay, 1.0)) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping colors = new NumericColorMapping();
		colors.addColor(-60d, 0xFF0000FF); // -60s
		colors.addColor(0d, 0xFF00FF00); // 0s
		colors.addColor(60d, 0xFFFF0000); // +60s
		return colors;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		final NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0d, 0);
		map.addMapping(0.01d, 1);
		map.addMapping(0.90d, 4);
		return map;
	}

	@Override
	public void remove() {
	}

}
