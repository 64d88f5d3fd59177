package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of a person boarding or leaving a vehicle.
 */
abstract class PersonVehicleEvent extends Event {

	private final Id personId;
	private final Id vehicleId;

	/**
	 * Both ids are stored as given, without null checks.
	 */
	PersonVehicleEvent(final double time, final Id personId, final Id vehicleId) {
		super(time);
		this.personId = personId;
		this.vehicleId = vehicleId;
	}

	public Id getPersonId() {
		return this.personId;
	}

	public Id getVehicleId() {
		return this.vehicleId;
	}

}
