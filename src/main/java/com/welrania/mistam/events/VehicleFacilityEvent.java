package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of a transit vehicle arriving at or departing from a stop facility.
 */
abstract class VehicleFacilityEvent extends Event {

	private final Id vehicleId;
	private final Id facilityId;

	/**
	 * Both ids are stored as given, without null checks, for arrivals and departures alike.
	 */
	VehicleFacilityEvent(final double time, final Id vehicleId, final Id facilityId) {
		super(time);
		this.vehicleId = vehicleId;
		this.facilityId = facilityId;
	}

	public Id getVehicleId() {
		return this.vehicleId;
	}

	public Id getFacilityId() {
		return this.facilityId;
	}

}
