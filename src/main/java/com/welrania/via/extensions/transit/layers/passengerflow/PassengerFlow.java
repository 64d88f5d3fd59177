/*
 * Counts passengers entering and leaving transit vehicles at each stop from an event stream.
 * Vehicle arrive and depart events feed a tracker that maps each vehicle to its current stop.
 * Enter and leave events inside the time window look up that stop and raise two tallies: one for
 * every passenger and one only for persons in the optional filter set. Events whose vehicle has no
 * current stop are not counted. The layer reads the four maps when drawing.
 */
package com.welrania.via.extensions.transit.layers.passengerflow;

import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.pt.analysis.VehicleAtCurrentStopTracker;
import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;

import java.util.HashMap;
import java.util.Map;

public class PassengerFlow implements PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler, VehicleArrivesAtFacilityEventHandler, VehicleDepartsAtFacilityEventHandler {

	private final VehicleAtCurrentStopTracker vehTracker = new VehicleAtCurrentStopTracker();
	/**
	 * Null means no person filter, so the filtered maps count every passenger, the same as the
	 * totals.
	 */
	private IdSet idSet = null;
	private final Map<Id, Integer> enterPerStop = new HashMap<Id, Integer>();
	private final Map<Id, Integer> leavePerStop = new HashMap<Id, Integer>();
	private final Map<Id, Integer> enterPerStopTotal = new HashMap<Id, Integer>();
	private final Map<Id, Integer> leavePerStopTotal = new HashMap<Id, Integer>();
	private double startTime = Double.NEGATIVE_INFINITY;
	private double endTime = Double.POSITIVE_INFINITY;
	
	/**
	 * Only the tracker and the filtered maps are cleared; the total maps keep their counts across
	 * resets.
	 */
	public void reset() {
		vehTracker.reset();
		enterPerStop.clear();
		leavePerStop.clear();
	}

	void setPersonFilter(IdSet idSet) {
		this.idSet = idSet;
	}
	
	int getSizeOfFilteredPersonGroup() {
		if (idSet==null) {
			return -1; // meaning, all!
		} else {
			return idSet.size();
		}
	}
	
	void setTimeFilter(double startTime, double endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	Map<Id, Integer> getEnterPerStop() {
		return enterPerStop;
	}
	
	Map<Id, Integer> getTotalEnterPerStop() {
		return enterPerStopTotal;
	}
	
	Map<Id, Integer> getExitPerStop() {
		return leavePerStop;
	}
	
	Map<Id, Integer> getTotalExitPerStop() {
		return leavePerStopTotal;
	}

	/**
	 * Null keys are ignored; the first hit for a stop stores 1 and each later hit adds one.
	 */
	private void increment(Map<Id, Integer> map, Id key) {
		if (key!=null) {
		Integer i = map.get(key);
		if (i == null) {
			i = 0;
		}
		map.put(key, i + 1);
		}
	}
	
	public void handleEvent(PersonLeavesVehicleEvent event) {
		// The window includes its start and excludes its end, so with 3600 to 7200 an event at
		// 3600 counts and one at 7200 does not; the default infinite bounds accept every time.
		if (startTime<=event.getTime() && endTime>event.getTime()) {
			Id stopId = vehTracker.getCurrentStopFacilityIdForVehicle(event.getVehicleId());
			if (stopId!=null) {
				if (idSet==null || idSet.containsId(event.getPersonId())) {
					increment(leavePerStop, stopId);
				}
				// Counted whatever the filter says, so every stop in leavePerStop also has a total
				// to divide by.
				increment(leavePerStopTotal, stopId);
			}
		}
	}

	public void handleEvent(PersonEntersVehicleEvent event) {
		if (startTime<=event.getTime() && endTime>event.getTime()) {
			Id stopId = vehTracker.getCurrentStopFacilityIdForVehicle(event.getVehicleId());
			if (stopId!=null) {
				if (idSet==null || idSet.containsId(event.getPersonId())) {
					increment(enterPerStop, stopId);
				}
				increment(enterPerStopTotal, stopId);
			}
		}
	}

	public void handleEvent(VehicleDepartsAtFacilityEvent event) {
		vehTracker.handleEvent(event);
	}

	public void handleEvent(VehicleArrivesAtFacilityEvent event) {
		vehTracker.handleEvent(event);
	}

}
