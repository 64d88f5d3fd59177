package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.utils.data.Id;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.utils.TimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Counts transfers between line groups at a set of stops within a time window. "Start / End"
 * stands for trips that begin or end at the stops.
 */
public class StopTransfersData {

	private final String startEndId = "Start / End";
	private final double startTime;
	private final double endTime;
	private final GroupProvider inGroupProvider;
	private final GroupProvider outGroupProvider;

	/**
	 * Contains all groups that have been used so far, for which we later want to create rows and columns
	 * in the chord diagram and table.
	 */
	private Set<String> groupIds = new HashSet<>();
	/**
	 * Maps groups to the number of transfers to each other group.
	 */
	private Map<String, Map<String, Double>> transferCounts = new HashMap<>();

	private final String[] groups;
	private final double[][] counts;

	StopTransfersData(Transit transit, Collection<Id> stopIds, double startTime, double endTime, double multiplicator, GroupProvider inGroupProvider, GroupProvider outGroupProvider) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.inGroupProvider = inGroupProvider;
		this.outGroupProvider = outGroupProvider;

		// traverse transit legs and count transfers
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			TransitLeg prevLeg = null;
			for (TransitLeg leg : e.getValue()) {
				handleTransfer(prevLeg, leg, stopIds, transit);
				prevLeg = leg;
			}

			// handle the exit of the last leg
			handleTransfer(prevLeg, null, stopIds, transit);
		}

		// map each group to its row/column index
		TreeMap<String, Integer> sortedGroupIds = new TreeMap<>();
		groups = new String[groupIds.size()];
		int count = 0;
		for (String groupId : groupIds) {
			groups[count] = groupId;
			sortedGroupIds.put(groupId, count++);
		}
		counts = new double[count][count];
		for (Map.Entry<String, Map<String, Double>> e : transferCounts.entrySet()) {
			String fromGroup = e.getKey();
			int fromGroupIndex = sortedGroupIds.get(fromGroup);
			Map<String, Double> toGroupCounts = e.getValue();
			for (Map.Entry<String, Double> e2 : toGroupCounts.entrySet()) {
				String toGroup = e2.getKey();
				int toGroupIndex = sortedGroupIds.get(toGroup);
				double value = e2.getValue();
				// Scaling is applied once to the final counts, for example 3 transfers with
				// multiplicator 2.5 give 7.5.
				counts[fromGroupIndex][toGroupIndex] = (value * multiplicator);
			}
		}
	}

	private void handleTransfer(TransitLeg fromLeg, TransitLeg toLeg, Collection<Id> stopIds, Transit transit) {
		// discard if exited at another stop, or at another time than requested
		boolean isExitAtStop = fromLeg != null && stopIds.contains(fromLeg.getLeavingStopFacilityId(transit));
		boolean isEnterAtStop = toLeg != null && stopIds.contains(toLeg.getBoardingStopFacilityId(transit));
		boolean isExitAtTime = fromLeg != null && TimeUtils.isTimeInTimewindow(startTime, fromLeg.endTime, endTime);
		// The exit check uses the leg's end time, the boarding check the leg's boarding time.
		boolean isEnterAtTime = toLeg != null && TimeUtils.isTimeInTimewindow(startTime, toLeg.boardingTime, endTime);
		// A pair counts only if the exit or the entry happens at one of the stops inside the
		// window.
		if (!(isExitAtStop && isExitAtTime) && !(isEnterAtStop && isEnterAtTime)) {
			return;
		}

		// compare trips instead of legs
		boolean isNewLeg = TransitUtils.isNewTrip(fromLeg, toLeg);
		String fromGroup = fromLeg == null ? startEndId : inGroupProvider.getGroup(fromLeg.lineId, fromLeg.routeId);
		String toGroup = toLeg == null ? startEndId : outGroupProvider.getGroup(toLeg.lineId, toLeg.routeId);
		if (isNewLeg) {
			groupIds.add(startEndId);
			if (isExitAtStop) {
				Map<String, Double> toGroupMap = transferCounts.computeIfAbsent(fromGroup, key -> new HashMap<>());
				toGroupMap.merge(startEndId, 1d, (a, b) -> a + b);
				groupIds.add(fromGroup);
			}
			if (isEnterAtStop) {
				Map<String, Double> toGroupMap = transferCounts.computeIfAbsent(startEndId, key -> new HashMap<>());
				toGroupMap.merge(toGroup, 1d, (a, b) -> a + b);
				groupIds.add(toGroup);
			}
		}
		else {
			Map<String, Double> toGroupMap = transferCounts.computeIfAbsent(fromGroup, key -> new HashMap<>());
			toGroupMap.merge(toGroup, 1d, (a, b) -> a + b);
			groupIds.add(fromGroup);
			groupIds.add(toGroup);
		}
	}

	public String[] getGroups() {
		return groups;
	}

	public double[][] getCounts() {
		return counts;
	}

	/**
	 * Maps a line and route to a group label. Separate providers are used for arriving and
	 * departing legs.
	 */
	public static interface GroupProvider {
		String getGroup(Id lineId, Id routeId);
	}
}
