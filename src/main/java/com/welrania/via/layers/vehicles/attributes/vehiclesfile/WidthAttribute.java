/*
 * Exposes the width of each vehicle's type as a numeric attribute of one vehicles dataset,
 * resolved through the inherited getVehicleTypeForVehicle; no default colour ramp or float mapping
 * is offered.
 */
package com.welrania.via.layers.vehicles.attributes.vehiclesfile;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.VehiclesDataset;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

/**
 * An attribute of the width of a vehicle.
 * 
 *
 */
class WidthAttribute extends AbstractVehicleAttribute implements NumericAttribute {
    public WidthAttribute(String name, String uuid, VehiclesAttributeFactory factory, VehiclesDataset vehiclesDataset) {
        super(name, uuid, factory, vehiclesDataset);
    }

    /**
     * The time argument is ignored; a vehicle with no resolvable type yields NaN rather than 0.
     */
    @Override
    public double getValue(Id vehicleId, float time) {
        VehicleType vehicleType = getVehicleTypeForVehicle(vehicleId);
        return vehicleType == null ? Double.NaN : vehicleType.getWidth();
    }
    
    /**
     * Reports each vehicle's type width with weight 1.0, so widths shared by several vehicles
     * repeat; stops once the listener returns false.
     */
    @Override
    public void listValues(NumericValueListener listener) {
        for (Vehicle vehicle : getDataset().getVehicles().getVehicles().values()) {
            if (!listener.addValue(vehicle.getVehicleType().getWidth(), 1.0d)) {
                return;
            }
        }
    }

    /**
     * Null means no default colour ramp; the float mapping below also returns null.
     */
    @Override
    public NumericColorMapping getDefaultColorRamp() {
        return null;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        return null;
    }
}
