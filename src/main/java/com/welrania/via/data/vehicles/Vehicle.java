/*
 * Holds a vehicle's id and its vehicle type, both fixed when the vehicle is constructed.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.Id;

public class Vehicle {

	private final Id id;

	private final VehicleType vehType;

	public Vehicle(final Id id, final VehicleType vehType) {
		this.id = id;
		this.vehType = vehType;
	}

	public Id getId() {
		return this.id;
	}

	public VehicleType getVehicleType() {
		return this.vehType;
	}
}
