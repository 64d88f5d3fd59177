/*
 * Wraps a vehicle track so query actions can select and act on it.
 */
package com.welrania.via.queries;

import com.welrania.via.data.scenario.VehicleTrack;

public class VehicleQueryObject extends AbstractQueryObject {

	private final VehicleTrack vehicle;

	/**
	 * Default name is "Vehicle " plus the track's id text.
	 */
	public VehicleQueryObject(VehicleTrack vehicle) {
		super("Vehicle " + vehicle.getId().toString());
		
		this.vehicle = vehicle;
	}

	public VehicleQueryObject(String name, VehicleTrack vehicle) {
		super(name);
		
		this.vehicle = vehicle;
	}


	public VehicleTrack getVehicle() {
		return vehicle;
	}
}
