/*
 * Keeps vehicles and vehicle types in two hash maps keyed by their ids; adding an object whose id
 * is already present replaces the earlier one.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.Id;

import gnu.trove.map.hash.THashMap;

import java.util.Collections;
import java.util.Map;

class VehiclesImpl implements Vehicles {

    private final Map<Id, Vehicle> vehicles = new THashMap<Id, Vehicle>();
    private final Map<Id, VehicleType> vehicleTypes = new THashMap<Id, VehicleType>();

    public VehiclesImpl() {
    }

    public void addVehicle(final Vehicle veh) {
        this.vehicles.put(veh.getId(), veh);
    }

    public Vehicle getVehicle(final Id vehId) {
        return this.vehicles.get(vehId);
    }

    public void addVehicleType(final VehicleType vehType) {
        this.vehicleTypes.put(vehType.getId(), vehType);
    }

    public VehicleType getVehicleType(final Id vehtypeId) {
        return this.vehicleTypes.get(vehtypeId);
    }

    public Map<Id, VehicleType> getVehicleTypes() {
        // Types come back as a read-only view, whereas getVehicles returns the backing map itself,
        // so changes made through that map alter this container.
        return Collections.unmodifiableMap(this.vehicleTypes);
    }

    public Map<Id, Vehicle> getVehicles() {
        return this.vehicles;
    }
}
