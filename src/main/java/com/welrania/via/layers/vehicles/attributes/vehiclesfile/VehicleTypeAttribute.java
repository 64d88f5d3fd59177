/*
 * Exposes each vehicle's type id as a discrete string attribute of one vehicles dataset, resolving
 * the type through the inherited getVehicleTypeForVehicle; no default colour or float mapping is
 * offered.
 */
package com.welrania.via.layers.vehicles.attributes.vehiclesfile;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * An attribute of the type of a vehicle, e.g. <code>Car</code>.
 * 
 *
 */
class VehicleTypeAttribute extends AbstractVehicleAttribute implements DiscreteAttribute {
    public VehicleTypeAttribute(String name, String uuid, VehiclesAttributeFactory factory, VehiclesDataset vehiclesDataset) {
        super(name, uuid, factory, vehiclesDataset);
    }

    /**
     * The time argument is ignored, since a vehicle's type does not vary; null is returned when no
     * type is found for the id.
     */
    @Override
    public String getValue(Id vehicleId, float time) {
        VehicleType vehicleType = getVehicleTypeForVehicle(vehicleId);
        return vehicleType == null ? null : vehicleType.getId().toString();
    }
    
    /**
     * Reports one value per vehicle with weight 1.0, so a type shared by three vehicles is
     * reported three times; stops as soon as the listener returns false.
     */
    @Override
    public void listValues(DiscreteValueListener listener) {
        for (Vehicle vehicle : getDataset().getVehicles().getVehicles().values()) {
            if (!listener.addValue(vehicle.getVehicleType().getId().toString(), 1.0d)) {
                return;
            }
        }
    }

    /**
     * Null means no default colour rules; the float mapping below likewise has no default.
     */
    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        return null;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        return null;
    }
}
