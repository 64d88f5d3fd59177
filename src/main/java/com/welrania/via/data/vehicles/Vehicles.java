/*
 * Container of vehicles: add them, look them up by id, and get maps of all vehicles and all
 * vehicle types keyed by id.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.Id;

import java.util.Map;

public interface Vehicles {

	public abstract void addVehicle(Vehicle veh);
	
	public abstract Vehicle getVehicle(Id vehId);

	public abstract Map<Id, VehicleType> getVehicleTypes();

	public abstract Map<Id, Vehicle> getVehicles();
}
