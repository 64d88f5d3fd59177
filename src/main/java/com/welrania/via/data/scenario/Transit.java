/*
 * Holds the transit data of a scenario: the transit legs ridden by each agent, and the transit
 * assignments indexed both per vehicle and per driver. addTransitAssignment keeps each per-vehicle
 * and per-driver list ordered by departure time, and the time lookups here depend on that order.
 * completeTransitLegs should run after all assignments are added: it fills each leg's line, route,
 * departure and stop ids from the vehicle assignment active at boarding time. modCount goes up
 * only in addTransitAssignment and completeTransitLegs, so callers can detect those changes;
 * routeStop2StopCache is filled by TransitUtils.getStopFacilityId.
 */
package com.welrania.via.data.scenario;

import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Transit {
	/**
	 * Cache from route stop id to stop facility id, public so TransitUtils can fill it on demand;
	 * entries are never removed here.
	 */
	public final Map<TId<TransitRouteStop>, Id> routeStop2StopCache = new Object2ObjectOpenHashMap<>();

	private long modCount = 0;
	/**
	 * Legs per agent in insertion order; a new agent's list starts with capacity 6.
	 */
	private final Object2ObjectMap<Id,List<TransitLeg>> transitLegsPerAgent = new Object2ObjectOpenHashMap<>();
	private final Map<Id,List<TransitAssignment>> transitAssignmentsPerVehicle =  new Object2ObjectOpenHashMap<>(100);
	private final Map<Id,List<TransitAssignment>> transitAssignmentsPerDriver =  new Object2ObjectOpenHashMap<>(100);

	public void addTransitLeg(Id agentId, TransitLeg trLeg) {
		List<TransitLeg> legs = transitLegsPerAgent.computeIfAbsent(agentId, k -> new ArrayList<>(6));
		legs.add(trLeg);
	}

	/**
	 * Replaces any previous list for the agent and keeps the given list itself, not a copy;
	 * modCount is not changed.
	 */
	public void setTransitLegs(Id agentId, List<TransitLeg> transitLegs) {
		transitLegsPerAgent.put(agentId, transitLegs);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Id, List<TransitLeg>> getTransitLegs() {
		return transitLegsPerAgent;
	}

	public long getModCount() {
		return this.modCount;
	}

	public void addTransitAssignment(TransitAssignment transitAssignment) {
		{
			// Sorting is only needed when the new departure is earlier than the current last one.
			// With departures 100 and 300, adding 200 appends and sorts to 100, 200, 300; adding
			// 400 just appends. List.sort is stable, so equal departure times keep their insertion
			// order.
			List<TransitAssignment> assignments = this.transitAssignmentsPerVehicle.computeIfAbsent(transitAssignment.vehicleId, k->new ArrayList<>());
			boolean needsSorting = !assignments.isEmpty() && assignments.get(assignments.size()-1).departureTime > transitAssignment.departureTime;
			assignments.add(transitAssignment);
			if ( needsSorting )
				assignments.sort((ta1, ta2) -> Float.compare(ta1.departureTime,ta2.departureTime));
		}
		{
			// Same ordered insert for the driver index, so one assignment object is shared by both
			// lists.
			List<TransitAssignment> assignments = this.transitAssignmentsPerDriver.computeIfAbsent(transitAssignment.driverId, k -> new ArrayList<>());
			boolean needsSorting = !assignments.isEmpty() && assignments.get(assignments.size() - 1).departureTime > transitAssignment.departureTime;
			assignments.add(transitAssignment);
			if ( needsSorting )
				assignments.sort((ta1, ta2) -> Float.compare(ta1.departureTime, ta2.departureTime));
		}
		this.modCount++;
	}

	public void completeTransitLegs() {
		for (Map.Entry<Id, List<TransitLeg>> e : this.transitLegsPerAgent.entrySet()) {
			for (TransitLeg leg : e.getValue()) {
				TransitAssignment lastTA = null;
				// Relies on the per-vehicle list being sorted: it keeps the last assignment
				// departing at or before boarding. With departures 100 and 500, boarding at 450
				// picks the 100 one; boarding at 50 leaves lastTA null and the leg unchanged.
				for (TransitAssignment ta : getTransitAssignmentsForVehicle(leg.vehicleId)) {
					if ( ta.departureTime > leg.boardingTime )
						break;
					lastTA = ta;
				}
				assignMissingTransitLegsFields(leg, lastTA);
			}
		}
		this.modCount++;
	}

	private void assignMissingTransitLegsFields(TransitLeg leg, TransitAssignment ta) {
		if ( ta==null)
			return;

		leg.lineId = ta.lineId;
		leg.routeId = ta.routeId;
		leg.departureId = ta.departureId;

		// Scans stops in list order. A later stop whose window contains boardingTime overwrites an
		// earlier match; the scan ends at the first stop whose window contains endTime. Stop ids
		// with no match keep their previous value.
		for (TransitStopData stopData : ta.stopData) {
			if ( leg.boardingTime >= stopData.arrivalTime && leg.boardingTime <= stopData.departureTime )
				leg.boardingStopId = stopData.routeStopId;
			if ( leg.endTime >= stopData.arrivalTime && leg.endTime <= stopData.departureTime ) {
				leg.leavingStopId = stopData.routeStopId;
				break;
			}
		}
	}

	public Map<Id, List<TransitAssignment>> getTransitAssignmentsPerVehicle() {
		return transitAssignmentsPerVehicle;
	}

	public Set<Id> getTransitDriverIds() {
		return this.transitAssignmentsPerDriver.keySet();
	}
	public Set<Id> getTransitVehicleIds() {
		return this.transitAssignmentsPerVehicle.keySet();
	}

	public Collection<? extends TransitAssignment> getTransitAssignmentsForVehicle(Id vehicleId) {
		List<TransitAssignment> assignments = this.transitAssignmentsPerVehicle.get(vehicleId);
		if ( assignments == null )
			return Collections.emptyList();
		return assignments;
	}
	/**
	 * Returns the latest assignment departing at or before time; the comparison is strict, so with
	 * departures 100 and 500 a time of 500 returns the 500 one and 99 returns null.
	 */
	public TransitAssignment getTransitAssignmentForVehicle(Id vehicleId, double time) {
		List<TransitAssignment> assignments = this.transitAssignmentsPerVehicle.get(vehicleId);
		if ( assignments==null)
			return null;
		TransitAssignment prevTA = null;
		for ( TransitAssignment ta : assignments ) {
			if ( ta.departureTime > time) {
				return prevTA;
			}
			prevTA = ta;
		}
		return prevTA;
	}


	public Collection<? extends TransitAssignment> getTransitAssignmentsForDriver(Id driverId) {
		List<TransitAssignment> assignments = this.transitAssignmentsPerDriver.get(driverId);
		if ( assignments == null )
			return Collections.emptyList();
		return assignments;
	}
	public TransitAssignment getTransitAssignmentForDriver(Id driverId, double time) {
		List<TransitAssignment> assignments = this.transitAssignmentsPerDriver.get(driverId);
		if ( assignments==null)
			return null;
		TransitAssignment prevTA = null;
		for ( TransitAssignment ta : assignments ) {
			if ( ta.departureTime > time) {
				return prevTA;
			}
			prevTA = ta;
		}
		return prevTA;
	}

	/**
	 * Builds a new list in map iteration order, so results are not sorted by time across vehicles;
	 * both ids must be non-null since equals is called on them.
	 */
	public Collection<? extends TransitAssignment> getTransitAssignmentsForLineRoute(Id lineId, Id routeId) {
		List<TransitAssignment> list = new ArrayList<>();
		for ( Map.Entry<Id, List<TransitAssignment>> e : this.transitAssignmentsPerVehicle.entrySet() ) {
			for ( TransitAssignment ta : e.getValue() ) {
				if ( lineId.equals(ta.lineId) && routeId.equals(ta.routeId) )
					list.add(ta);
			}
		}
		return list;
	}

	/**
	 * Matches on line, route and departure ids, so the leg's fields must already be set, as
	 * completeTransitLegs does.
	 */
	public TransitAssignment getTransitAssignmentsForTransitLeg(TransitLeg leg) {
		for ( TransitAssignment ta : this.transitAssignmentsPerVehicle.get(leg.vehicleId)) {
			if ( leg.lineId.equals(ta.lineId ) && leg.routeId.equals(ta.routeId ) && leg.departureId.equals(ta.departureId) ) {
				return ta;
			}
		}
		return null;
	}


}
