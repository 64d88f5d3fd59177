/*
 * Counts activities per type into fixed-width time bins by making two passes over every agent's
 * plan. The first pass collects the types and the latest start or end time that is not NaN, which
 * sets the number of bins. The second pass adds starts and ends to the bin time / binSize,
 * truncated, and marks the bins in which each activity is performing. The three maps hold one
 * array of nOfBins counts per type.
 */
package com.welrania.via.layers.activities.actions.actstats;

import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

class Data {
	
	final int binSize;
	final HashMap<String,int[]> startValues = new HashMap<>();
	final HashMap<String,int[]> endValues = new HashMap<>();
	final HashMap<String,int[]> performingValues = new HashMap<>();
	
	final int nOfBins;
	// Activities without a type are kept under null, sorted first.
	final Set<String> types = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
	
	/**
	 * @param binSize  in seconds
	 */
	public Data(Scenario scenario, int binSize) {
		this.binSize = binSize;
		Set<String> typeSet = new HashSet<>();
		
		// Starting at 0 makes at least one bin even when all times are NaN or there are no
		// activities.
		float maxTime = 0;
		for (Agent agent : scenario.agents().values()) {
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					typeSet.add(act.getActivityType());
					
					float startTime = act.getStartTime();
					if (!Float.isNaN(startTime) && (startTime > maxTime)) {
						maxTime = startTime;
					}
					float endTime = act.getEndTime();
					if (!Float.isNaN(endTime) && (endTime > maxTime)) {
						maxTime = endTime;
					}
				}
			}
		}
		
		// For example, a maxTime of 3600 with binSize 900 gives 4 + 1 = 5 bins, so a time exactly
		// at maxTime still falls in the last bin (index 4).
		nOfBins = (int) (maxTime / binSize) + 1;
		for (String type : typeSet) {
			startValues.put(type, new int[nOfBins]);
			endValues.put(type, new int[nOfBins]);
			performingValues.put(type, new int[nOfBins]);
		}
		for (Agent agent : scenario.agents().values()) {
			for (PlanElement pe : agent.getPlanElements()) {
				if (pe instanceof Activity) {
					Activity act = (Activity) pe;
					String type = act.getActivityType();
					int startBin = -1;
					if (!Float.isNaN(act.getStartTime())) {
						startBin = (int) (act.getStartTime() / binSize);
						startValues.get(type)[startBin]++;
					}
					int endBin = -1;
					if (!Float.isNaN(act.getEndTime())) {
						endBin = (int) (act.getEndTime() / binSize);
						endValues.get(type)[endBin]++;
					}
					// With both ends known, the activity counts in every bin from start to end
					// inclusive: start 1000 (bin 1) and end 2000 (bin 2) count in bins 1 and 2. If
					// the end bin is below the start bin, the loop counts nothing.
					if ((startBin >= 0) && (endBin >= 0)) {
						for (int i=startBin; i<=endBin; i++) {
							performingValues.get(type)[i]++;
						}
					} else if (startBin >= 0) {
						for (int i=startBin; i<nOfBins; i++) {
							performingValues.get(type)[i]++;
						}
					} else if (endBin >= 0) {
						for (int i=0; i<=endBin; i++) {
							performingValues.get(type)[i]++;
						}
					}
				}
			}
		}
		// The sorted copy is what the chart and the settings panel iterate to order their series
		// and checkboxes.
		types.addAll(typeSet);
	}

}
