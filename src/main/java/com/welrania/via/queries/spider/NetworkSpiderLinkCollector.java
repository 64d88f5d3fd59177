/*
 * Counts, for one analyzed link and time window, how often every other link is used by the
 * vehicles or passengers that crossed it, and collects the ids of those vehicles or agents.
 * findVehiclesOnLink scans all vehicle tracks for trips that pass the link inside the window and
 * hands each hit to a callback. The passenger modes then feed these hits to
 * findPassengersOfVehicle, which matches the vehicle usages of agent legs against them. Per-mode
 * collectors gather trips or legs into sets, so repeated hits collapse, and the count methods walk
 * the gathered trips or usages to add one per link entry.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.utils.TimeUtils;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The method {@link #calcLinkVolumes} analyzes the simulation output and counts the number of
 * vehicles or passengers for each output link (count is performed differently based on
 * {@link #type}).
 */
class NetworkSpiderLinkCollector {
	private final Scenario scenario;
	private final Id linkId;
	private final float startTime;
	private final float endTime;
	private final SpiderSettings.CountType type;

	public NetworkSpiderLinkCollector(Scenario scenario, Id linkId, float startTime, float endTime,
			SpiderSettings.CountType type) {
		this.scenario = scenario;
		this.linkId = linkId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.type = type;
	}

	/**
	 * Analyzes the simulation output and counts the number of vehicles or passengers for each
	 * output link (count is performed differently based on {@link #type}).
	 */
	Object2IntOpenHashMap<Id> calcLinkVolumes() {
		// A type matched by no case returns this empty map.
		Object2IntOpenHashMap<Id> linkCounts = new Object2IntOpenHashMap<>();
		switch (type) {
		// Every link entry of each trip seen on the analyzed link counts once; the set keeps a
		// trip from being counted twice.
		case VEHICLES_LEG: {
			Set<VehicleTrack.Trip> trips = new HashSet<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> collectCurrentVehicleLeg(trip, trips));
			linkCounts = countLinksForVehicleTrips(trips);
			break;
		}
		// One crossing pulls in all of the vehicle's trips, including those outside the window.
		case VEHICLES_ALL_LEGS: {
			Set<VehicleTrack.Trip> trips = new HashSet<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> collectAllVehicleLegs(vehicle, trips));
			linkCounts = countLinksForVehicleTrips(trips);
			break;
		}
		// Passenger modes first record each crossing with its times, so that only agents aboard
		// during that crossing are matched.
		case PASSENGERS_LEG: {
			List<ConsumedVehicle> foundVehicles = new ArrayList<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> foundVehicles
					.add(new ConsumedVehicle(vehicle, trip, linkEnterTime, linkLeaveTime)));
			Map<Agent, Set<Leg>> agentLegs = new HashMap<>();
			findPassengersOfVehicle(foundVehicles, (agent, leg, vehicleUsage) -> collectCurrentAgentLeg(agent, leg, agentLegs));
			linkCounts = countLinksForAgentLegs(agentLegs);
			break;
		}
		// collectSameTripLegs widens each matched leg to all legs of the same trip between two
		// main activities.
		case PASSENGERS_TRIP: {
			List<ConsumedVehicle> foundVehicles = new ArrayList<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> foundVehicles
					.add(new ConsumedVehicle(vehicle, trip, linkEnterTime, linkLeaveTime)));
			Map<Agent, Set<Leg>> agentLegs = new HashMap<>();
			findPassengersOfVehicle(foundVehicles, (agent, leg, vehicleUsage) -> collectSameTripLegs(agent, leg, agentLegs));
			linkCounts = countLinksForAgentLegs(agentLegs);
			break;
		}
		// Every leg of each matched agent is counted, whatever vehicle it used.
		case PASSENGERS_ALL_LEGS: {
			List<ConsumedVehicle> foundVehicles = new ArrayList<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> foundVehicles
					.add(new ConsumedVehicle(vehicle, trip, linkEnterTime, linkLeaveTime)));
			Map<Agent, Set<Leg>> agentLegs = new HashMap<>();
			findPassengersOfVehicle(foundVehicles, (agent, leg, vehicleUsage) -> collectAllAgentLegs(agent, agentLegs));
			linkCounts = countLinksForAgentLegs(agentLegs);
			break;
		}
		}
		return linkCounts;
	}

	/**
	 * Analyzes the simulation output and finds the ids of vehicles or passengers which will be shown in
	 * the spider for each output link (count is performed differently based on {@link #type}).
	 */
	ObjectOpenHashSet<Id> findIds() {
		ObjectOpenHashSet<Id> ids = new ObjectOpenHashSet<>();
		switch (type) {
		case VEHICLES_LEG:
		case VEHICLES_ALL_LEGS: {
			// Both vehicle modes differ only in counting; the set keeps each vehicle id once even
			// if several of its trips crossed the link.
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> ids.add(vehicle.getId()));
			break;
		}
		case PASSENGERS_LEG:
		case PASSENGERS_TRIP:
		case PASSENGERS_ALL_LEGS: {
			List<ConsumedVehicle> foundVehicles = new ArrayList<>();
			findVehiclesOnLink((vehicle, trip, linkEnterTime, linkLeaveTime) -> foundVehicles
					.add(new ConsumedVehicle(vehicle, trip, linkEnterTime, linkLeaveTime)));
			// An agent matched through several legs or usages is added once, since ids is a set.
			findPassengersOfVehicle(foundVehicles, (agent, leg, vehicleUsage) -> ids.add(agent.getId()));
			break;
		}
		}
		return ids;
	}

	/**
	 * Calls consumer once per trip whose span overlaps the window and whose first pass over linkId
	 * also overlaps it. A pass lasts from entering the link to entering the next link, or to the
	 * trip end when the link is the trip's last.
	 */
	private void findVehiclesOnLink(VehicleOnLinkConsumer consumer) {
		for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
			for (VehicleTrack.Trip trip : vehicle.getTrips()) {
				if (TimeUtils.hasOverlap(trip.getStartTime(), trip.getEndTime(), startTime, endTime)) {
					Float linkEnterTime = null;
					Float linkLeaveTime = null;
					VehicleTrack.LinkIterator li = trip.getLinksIterator();
					while (li.hasNext()) {
						li.next();

						// The link was found on the previous step, so the current link's enter
						// time is when the vehicle left it; stopping here means only the first
						// pass in a trip is seen.
						if (linkEnterTime != null) {
							linkLeaveTime = li.linkEnterTime();
							break;
						}

						Link link = li.link();
						if (link != null && link.getId().equals(linkId)) {
							linkEnterTime = li.linkEnterTime();
						}
					}
					if (linkLeaveTime == null && linkEnterTime != null) {
						linkLeaveTime = (float) trip.getEndTime();
					}

					// If the link never appeared both times stay null and the trip is skipped, and
					// the null check keeps linkEnterTime from being unboxed while null. Example
					// with window 100 to 200: entered at 190 and left at 230 passes, entered at
					// 200 fails, left at 95 fails.
					if (linkLeaveTime != null && linkLeaveTime >= startTime && linkEnterTime < endTime) {
						consumer.consume(vehicle, trip, linkEnterTime, linkLeaveTime);
					}
				}
			}
		}
	}
	private void collectCurrentVehicleLeg(VehicleTrack.Trip trip, Set<VehicleTrack.Trip> trips) {
		trips.add(trip);
	}
	private void collectAllVehicleLegs(VehicleTrack vehicle, Set<VehicleTrack.Trip> trips) {
		trips.addAll(vehicle.getTrips());
	}
	/**
	 * A trip that enters a link twice adds two for it; links with non-finite enter times are left
	 * out.
	 */
	private Object2IntOpenHashMap<Id> countLinksForVehicleTrips(Set<VehicleTrack.Trip> trips) {
		Object2IntOpenHashMap<Id> linkCounts = new Object2IntOpenHashMap<>();
		for (VehicleTrack.Trip trip : trips) {
			VehicleTrack.LinkIterator li = trip.getLinksIterator();
			while (li.hasNext()) {
				li.next();
				if (Float.isFinite(li.linkEnterTime())) {
					linkCounts.addTo(li.link().getId(), 1);
				}
			}
		}
		return linkCounts;
	}

	/**
	 * Groups crossings by vehicle id, since one vehicle may cross several times, then calls
	 * consumer for each leg usage of that vehicle whose span overlaps a crossing. The same agent
	 * and leg may be reported more than once, which the set-based collectors absorb.
	 */
	private void findPassengersOfVehicle(List<ConsumedVehicle> vehicles, PassengerConsumer consumer) {
		Map<Id, List<ConsumedVehicle>> vehiclesById = new HashMap<>();
		for (ConsumedVehicle v : vehicles) {
			List<ConsumedVehicle> list = vehiclesById.computeIfAbsent(v.vehicle.getId(), id -> new LinkedList<>());
			list.add(v);
		}

		for (Agent agent : scenario.agents().values()) {
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Leg) {
					Leg l = (Leg) pe;
					for (Leg.VehicleUsage vu : l.getVehicleUsages()) {
						List<ConsumedVehicle> list = vehiclesById.get(vu.getVehicleId());
						if (list != null) {
							for (ConsumedVehicle cv : list) {
								if (TimeUtils.hasOverlap(vu.getStartTime(), vu.getEndTime(), cv.linkEnterTime, cv.linkLeaveTime)) {
									consumer.consume(agent, l, vu);
								}
							}
						}
					}
				}
			}
		}
	}
	private void collectCurrentAgentLeg(Agent agent, Leg leg, Map<Agent, Set<Leg>> agentLegs) {
		Set<Leg> set = agentLegs.computeIfAbsent(agent, key -> new HashSet<>());
		set.add(leg);
	}
	/**
	 * Trips are numbered by counting activities whose type lacks "interaction"; legs between two
	 * such activities share a number. Example: home, leg A, pt interaction, leg B, work, leg C
	 * gives A and B trip 1 and C trip 2, so a match on B collects A and B.
	 */
	private void collectSameTripLegs(Agent agent, Leg leg, Map<Agent, Set<Leg>> agentLegs) {
		Set<Leg> set = agentLegs.computeIfAbsent(agent, key -> new HashSet<>());
		int tripCount = 0;
		int requiredTrip = -1;
		for (PlanElement pe : agent.getPlanElements()) {
			if (pe instanceof Activity) {
				Activity act = (Activity) pe;
				if (!act.getActivityType().contains("interaction")) {
					tripCount++;
				}
			}
			if (!(pe instanceof Leg)) {
				continue;
			}
			Leg l = (Leg) pe;
			// Identity comparison finds this exact leg object in the plan.
			if (l == leg) {
				requiredTrip = tripCount;
				break;
			}
		}

		tripCount = 0;
		for (PlanElement pe : agent.getPlanElements()) {
			if (pe instanceof Activity) {
				Activity act = (Activity) pe;
				if (!act.getActivityType().contains("interaction")) {
					tripCount++;
				}
			}
			if (!(pe instanceof Leg)) {
				continue;
			}
			if (tripCount == requiredTrip) {
				Leg l = (Leg) pe;
				set.add(l);
			}
			// Stops at the first leg of a later trip; the check runs after the add, so legs of the
			// required trip are kept.
			if (tripCount > requiredTrip) {
				break;
			}
		}
	}
	private void collectAllAgentLegs(Agent agent, Map<Agent, Set<Leg>> agentLegs) {
		Set<Leg> set = agentLegs.computeIfAbsent(agent, key -> new HashSet<>());
		for (PlanElement pe : agent.getPlanElements()) {
			if (pe instanceof Leg) {
				set.add((Leg) pe);
			}
		}
	}
	/**
	 * Each agent's legs form a set, so each leg's usages add once per link, making the counts per
	 * passenger leg.
	 */
	private Object2IntOpenHashMap<Id> countLinksForAgentLegs(Map<Agent, Set<Leg>> agentLegs) {
		Object2IntOpenHashMap<Id> linkCounts = new Object2IntOpenHashMap<>();
		for (Map.Entry<Agent, Set<Leg>> e : agentLegs.entrySet()) {
			Set<Leg> legs = e.getValue();
			for (Leg leg : legs) {
				for (Leg.VehicleUsage vu : leg.getVehicleUsages()) {
					countLinksForVehicleUsage(vu, linkCounts);
				}
			}
		}
		return linkCounts;
	}
	/**
	 * Counts the links of the usage's vehicle entered between usage start and end, both inclusive.
	 * Example: usage 100 to 200 with entries at 90, 120, 180 and 210 counts the links entered at
	 * 120 and 180, then stops at 210. A vehicle id without a track adds nothing.
	 */
	private void countLinksForVehicleUsage(Leg.VehicleUsage vehicleUsage, Object2IntOpenHashMap<Id> linkCounts) {
		VehicleTrack track = scenario.vehicleTracks().get(vehicleUsage.getVehicleId());
		if (track == null) {
			return;
		}

		float vuStartTime = vehicleUsage.getStartTime();
		float vuEndTime = vehicleUsage.getEndTime();
		for (VehicleTrack.Trip trip : track.getTrips()) {
			if (TimeUtils.hasOverlap(trip.getStartTime(), trip.getEndTime(), vuStartTime, vuEndTime)) {
				VehicleTrack.LinkIterator li = trip.getLinksIterator();
				while (li.hasNext()) {
					li.next();
					// This returns from the whole method, so once an entry lies past the usage end
					// no later trip of the track is examined.
					if (li.linkEnterTime() > vuEndTime) {
						return;
					}
					if (li.linkEnterTime() >= vuStartTime) {
						linkCounts.addTo(li.link().getId(), 1);
					}
				}
			}
		}
	}


	/**
	 * One pass of a vehicle trip over the analyzed link, with the times it entered and left it.
	 */
	private static class ConsumedVehicle {
		final VehicleTrack vehicle;
		final VehicleTrack.Trip trip;
		final float linkEnterTime;
		final float linkLeaveTime;

		public ConsumedVehicle(VehicleTrack vehicle, VehicleTrack.Trip trip, float linkEnterTime, float linkLeaveTime) {
			this.vehicle = vehicle;
			this.trip = trip;
			this.linkEnterTime = linkEnterTime;
			this.linkLeaveTime = linkLeaveTime;
		}
	}
	private interface VehicleOnLinkConsumer {
		void consume(VehicleTrack vehicle, VehicleTrack.Trip trip, float linkEnterTime, float linkLeaveTime);
	}
	private interface PassengerConsumer {
		void consume(Agent agent, Leg leg, Leg.VehicleUsage vehicleUsage);
	}
}
