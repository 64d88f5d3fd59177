/*
 * Counts legs by mode in fixed-width time bins. A first pass over every agent's legs collects the
 * mode names and the latest leg end time, which sets the bin count. A second pass fills the
 * departure, arrival and en route arrays. The chart and the settings panel read the results from
 * these package-visible fields.
 */
package com.welrania.via.layers.vehicles.tripStats;

import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** Gathers observations and provides info to chart, table and settings */
class Data {
	/**
	 * Keyed by mode, with one count per bin; all three maps hold the same mode keys and arrays of
	 * length nOfBins.
	 */
	final HashMap<String, int[]> startValues = new HashMap<>();
	final HashMap<String, int[]> endValues = new HashMap<>();
	final HashMap<String, int[]> enrouteValues = new HashMap<>();
	final int binSize;
	final int nOfBins;
	/** Sorted set of the modes encountered in the trips */
	final Set<String> modes = new TreeSet<>();

	/** Counts the number of legs by mode departing, arriving and en route in each time bin. */
	public Data(Scenario scenario, int binSize) {
		this.binSize = binSize;
		Set<String> modeSet = new HashSet<>();
		float maxTime = 0f;
		for(Agent agent:scenario.agents().values()) {
			for(PlanElement pe:agent.getPlanElements()) {
				if(pe instanceof Leg) {
					Leg leg = (Leg) pe;
					modeSet.add(leg.getLegMode());
					float endTime = leg.getEndTime();
					if(endTime > maxTime) maxTime = endTime;
				}
			}
		}
		// The +1 makes sure the bin holding maxTime exists: maxTime 3600 and binSize 900 give 4 +
		// 1 = 5 bins, indexed 0 to 4.
		nOfBins = (int) (maxTime / binSize) + 1;
		for(String mode:modeSet) {
			startValues.put(mode, new int[nOfBins]);
			endValues.put(mode, new int[nOfBins]);
			enrouteValues.put(mode, new int[nOfBins]);
		}
		for(Agent agent:scenario.agents().values()) {
			for(PlanElement pe:agent.getPlanElements()) {
				if(pe instanceof Leg) {
					Leg leg = (Leg) pe;
					String mode = leg.getLegMode();
					int startBin = (int) (leg.getStartTime() / binSize);
					int endBin = (int) (leg.getEndTime() / binSize);
					startValues.get(mode)[startBin]++;
					endValues.get(mode)[endBin]++;
					// A leg counts as en route in every bin from its start bin to its end bin,
					// inclusive. For example, start 1000 and end 2000 with binSize 900 give bins 1
					// and 2.
					for(int i = startBin; i <= endBin; i++) enrouteValues.get(mode)[i]++;
				}
			}
		}
		modes.addAll(modeSet);
	}

}
