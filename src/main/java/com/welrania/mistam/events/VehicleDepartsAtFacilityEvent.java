/*
 * Carries the time and the vehicle and facility ids of a transit vehicle departing from a stop,
 * and sends itself to VehicleDepartsAtFacilityEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A transit vehicle departs from a stop facility (event type "VehicleDepartsAtFacility").
 */
public class VehicleDepartsAtFacilityEvent extends VehicleFacilityEvent {

	public VehicleDepartsAtFacilityEvent(final double time, final Id vehicleId, final Id facilityId) {
		super(time, vehicleId, facilityId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return VehicleDepartsAtFacilityEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing VehicleDepartsAtFacilityEventHandler, the
	 * type getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((VehicleDepartsAtFacilityEventHandler) handler).handleEvent(this);
	}

}
