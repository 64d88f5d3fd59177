/*
 * Carries the time and the vehicle and facility ids of a transit vehicle arriving at a stop, and
 * sends itself to VehicleArrivesAtFacilityEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A transit vehicle arrives at a stop facility (event type "VehicleArrivesAtFacility").
 */
public class VehicleArrivesAtFacilityEvent extends VehicleFacilityEvent {

	public VehicleArrivesAtFacilityEvent(final double time, final Id vehicleId, final Id facilityId) {
		super(time, vehicleId, facilityId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return VehicleArrivesAtFacilityEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing VehicleArrivesAtFacilityEventHandler, the
	 * type getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((VehicleArrivesAtFacilityEventHandler) handler).handleEvent(this);
	}

}
