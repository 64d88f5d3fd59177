/*
 * Static helpers over a Transit: they detect trip changes between legs, find a driver's vehicle at
 * a time, build per-stop waiting counts over time from boarding legs, find an assignment's stop at
 * a time, and map route stop ids to stop facility ids through Transit's cache.
 */
package com.welrania.via.data.scenario;

import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.TId;

import it.unimi.dsi.fastutil.doubles.Double2IntAVLTreeMap;
import it.unimi.dsi.fastutil.doubles.Double2IntMap;
import it.unimi.dsi.fastutil.doubles.Double2IntSortedMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransitUtils {

	private TransitUtils() {
		//static class
	}

	/**
	 * A null on either side counts as no new trip.
	 */
	public static boolean isNewTrip(TransitLeg fromLeg, TransitLeg toLeg) {
		if (fromLeg == null)
			return false;
		if (toLeg == null)
			return false;

		return fromLeg.tripIdx != toLeg.tripIdx;
	}

	/**
	 * Scans all of the driver's assignments without relying on their order and keeps the latest
	 * one departing at or before time; departures 100 and 500 at time 300 give the 100 one's
	 * vehicle.
	 */
	public static Id getVehicleId(Transit transit, Id driverId, float time) {
		Collection<? extends TransitAssignment> assignments = transit.getTransitAssignmentsForDriver(driverId);
		TransitAssignment taFitting = null;
		for ( TransitAssignment ta : assignments ) {
			if ( time < ta.departureTime)
				continue;
			if ( taFitting == null || ta.departureTime > taFitting.departureTime) {
				taFitting = ta;
			}
		}
		if ( taFitting==null) //no matching departure found
			return null;
		return taFitting.vehicleId;
	}

	public static boolean isTransitDriver(Transit transit, Id driverId) {
		Collection<? extends TransitAssignment> assignment = transit.getTransitAssignmentsForDriver(driverId);
		return ( assignment!=null && !assignment.isEmpty() );
	}

	public static boolean isTransitVehicle(Transit transit, Id vehicleId) {
		Collection<? extends TransitAssignment> assignment = transit.getTransitAssignmentsForVehicle(vehicleId);
		return ( assignment!=null && !assignment.isEmpty());
	}


	/**
	 * Each leg boarding at the stop adds +1 at its startTime and -1 at its boardingTime; equal
	 * keys are summed by addTo. Legs (10, 30) and (20, 30) give changes {10:+1, 20:+1, 30:-2},
	 * which aggregate to {10:1, 20:2, 30:0}.
	 */
	public static Double2IntSortedMap getStopLoad(Transit transit, Id stopId) {
		Double2IntAVLTreeMap stopLoadChanges = new Double2IntAVLTreeMap();

		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			for (TransitLeg leg : e.getValue()) {
				if (stopId.equals(leg.getBoardingStopFacilityId(transit))) {
					stopLoadChanges.addTo(leg.startTime, 1);
					stopLoadChanges.addTo(leg.boardingTime, -1);
				}
			}
		}

		return aggregateChanges(stopLoadChanges);
	}

	public static Double2IntSortedMap getStopLoad(Transit transit, Set<Id> stopIds) {
		Double2IntAVLTreeMap stopLoadChanges = new Double2IntAVLTreeMap();

		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			for (TransitLeg leg : e.getValue()) {
				if (stopIds.contains(leg.getBoardingStopFacilityId(transit))) {
					stopLoadChanges.addTo(leg.startTime, 1);
					stopLoadChanges.addTo(leg.boardingTime, -1);
				}
			}
		}

		return aggregateChanges(stopLoadChanges);
	}

	/**
	 * Turns per-time deltas into running totals; the sorted map iterates keys in ascending order,
	 * so each value is the count in effect from that time on.
	 */
	private static Double2IntSortedMap aggregateChanges(Double2IntSortedMap changes) {
		Double2IntAVLTreeMap aggregated = new Double2IntAVLTreeMap();

		int sum = 0;
		for (Double2IntMap.Entry e : changes.double2IntEntrySet()) {
			int change = e.getIntValue();
			sum += change;
			aggregated.put(e.getDoubleKey(), sum);
		}

		return aggregated;
	}

	/**
	 * @param time
	 * 					time stamp at which to look for the stop data. If the time stamp is e.g. 0, and we call this method with a transit assignment which starts at time 10, then the return value is required to be null
	 */
	public static TransitStopData getStopAtOrBefore(TransitAssignment assignment, float time) {
		// Stops at (10, 12) and (20, 25): time 11 returns the first, 15 the first, 22 the second,
		// 5 null, and 30 the last stop; an empty stop list gives null.
		TransitStopData prevData = null;
		for (TransitStopData data : assignment.stopData) {
			if(data.arrivalTime <= time && time <= data.departureTime) {
				return data;
			}
			if (data.arrivalTime > time) {
				return prevData;
			}
			prevData = data;
		}
		return prevData;
	}


	public static Id getStopFacilityId(TId<TransitRouteStop> stopId, Transit transit) {
		if (stopId==null)
			return null;
		else {
			// Each route stop id is parsed once; later calls read the cached facility id from
			// transit. For an id string A^B^C the facility id is created from A^B.
			Id stopFacilityId = transit.routeStop2StopCache.computeIfAbsent(stopId, id -> {
				// the stop facility id is the part of the route stop id before the last '^'
				String str = id.toString();
				int idx = str.lastIndexOf('^');
				return IdCache.get(Id.create(str.substring(0, idx)));
			});
			return stopFacilityId;
		}
	}

}
