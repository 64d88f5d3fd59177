package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Records which departure of which line and route each transit vehicle serves from the time its
 * driver starts it.
 */
public class VehicleAssignmentTracker implements TransitDriverStartsEventHandler {

	private final TransitSchedule schedule;
	/**
	 * Per vehicle, its assignments keyed by the time the driver started it, so a lookup at any
	 * later time finds the one then in force.
	 */
	private final Map<Id, NavigableMap<Double, VehicleData>> dataPerVehicle = new HashMap<>();

	/**
	 * @param schedule gives the scheduled departure times
	 */
	public VehicleAssignmentTracker(final TransitSchedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * @return the assignment of the vehicle started last at or before the given time, or
	 *         {@code null} if the vehicle had not been started yet
	 */
	public VehicleData getVehicleData(final Id vehicleId, final double time) {
		NavigableMap<Double, VehicleData> map = this.dataPerVehicle.get(vehicleId);
		if (map == null) {
			return null;
		}
		// A time before the vehicle's first start has no floor entry and yields null.
		Map.Entry<Double, VehicleData> e = map.floorEntry(time);
		return e == null ? null : e.getValue();
	}

	@Override
	public void handleEvent(final TransitDriverStartsEvent event) {
		// Stays NaN when the line, route or departure is not in the schedule; the assignment is
		// still recorded.
		double departureTime = Double.NaN;
		TransitLine line = this.schedule.getTransitLine(event.getTransitLineId());
		// Each lookup is skipped once an earlier one gave null, so an unknown line or route never
		// throws here.
		TransitRoute route = line == null ? null : line.getRoute(event.getTransitRouteId());
		Departure departure = route == null ? null : route.getDeparture(event.getDepartureId());
		if (departure != null) {
			departureTime = departure.getDepartureTime();
		}
		VehicleData data = new VehicleData(event.getVehicleId(), event.getDriverId(), event.getTransitLineId(),
				event.getTransitRouteId(), event.getDepartureId(), departureTime);
		// A second start of the same vehicle at the same time replaces the earlier assignment.
		this.dataPerVehicle.computeIfAbsent(event.getVehicleId(), k -> new TreeMap<>()).put(event.getTime(), data);
	}

	@Override
	public void reset() {
		// Drops every vehicle, so the next run of events starts with no assignments.
		this.dataPerVehicle.clear();
	}

	/**
	 * One assignment of a vehicle: its driver and the departure it serves.
	 */
	public static class VehicleData {
		private final Id vehicleId;
		private final Id driverId;
		private final Id lineId;
		private final Id routeId;
		private final Id departureId;
		private final double departureTime;

		/**
		 * @param departureTime the scheduled departure time at the route's first stop, NaN if unknown
		 */
		public VehicleData(final Id vehicleId, final Id driverId, final Id lineId, final Id routeId,
				final Id departureId, final double departureTime) {
			this.vehicleId = vehicleId;
			this.driverId = driverId;
			this.lineId = lineId;
			this.routeId = routeId;
			this.departureId = departureId;
			this.departureTime = departureTime;
		}

		public Id getVehicleId() {
			return this.vehicleId;
		}

		public Id getDriverId() {
			return this.driverId;
		}

		public Id getLineId() {
			return this.lineId;
		}

		public Id getRouteId() {
			return this.routeId;
		}

		public Id getDepartureId() {
			return this.departureId;
		}

		/**
		 * @return the scheduled departure time at the route's first stop, NaN if unknown
		 */
		public double getDepartureTime() {
			return this.departureTime;
		}
	}

}
