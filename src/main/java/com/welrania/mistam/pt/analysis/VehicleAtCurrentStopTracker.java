package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows, while the events are processed in order, at which stop facility each transit vehicle is
 * standing at the moment.
 */
public class VehicleAtCurrentStopTracker implements VehicleArrivesAtFacilityEventHandler, VehicleDepartsAtFacilityEventHandler {

	/**
	 * Holds only vehicles standing at a stop; a departure removes the entry, so a missing entry
	 * means between stops or never arrived.
	 */
	private final Map<Id, Id> stopPerVehicle = new HashMap<>();

	/**
	 * @return the stop facility the vehicle has arrived at and not yet left, or {@code null}
	 */
	public Id getCurrentStopFacilityIdForVehicle(final Id vehicleId) {
		return this.stopPerVehicle.get(vehicleId);
	}

	@Override
	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		// An arrival without a departure in between overwrites the stop.
		this.stopPerVehicle.put(event.getVehicleId(), event.getFacilityId());
	}

	@Override
	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		this.stopPerVehicle.remove(event.getVehicleId());
	}

	@Override
	public void reset() {
		this.stopPerVehicle.clear();
	}

}
