/*
 * Carries the time and the person and vehicle ids of a person boarding a vehicle, and sends itself
 * to PersonEntersVehicleEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A person boards a vehicle, drivers included (event type "PersonEntersVehicle").
 */
public class PersonEntersVehicleEvent extends PersonVehicleEvent {

	public PersonEntersVehicleEvent(final double time, final Id personId, final Id vehicleId) {
		super(time, personId, vehicleId);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return PersonEntersVehicleEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing PersonEntersVehicleEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((PersonEntersVehicleEventHandler) handler).handleEvent(this);
	}

}
