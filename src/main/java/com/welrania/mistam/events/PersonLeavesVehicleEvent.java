/*
 * Carries the time and the person and vehicle ids of a person leaving a vehicle, and sends itself
 * to PersonLeavesVehicleEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A person leaves a vehicle, drivers included (event type "PersonLeavesVehicle").
 */
public class PersonLeavesVehicleEvent extends PersonVehicleEvent {

	public PersonLeavesVehicleEvent(final double time, final Id personId, final Id vehicleId) {
		super(time, personId, vehicleId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return PersonLeavesVehicleEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing PersonLeavesVehicleEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((PersonLeavesVehicleEventHandler) handler).handleEvent(this);
	}

}
