/*
 * Numeric attribute giving each vehicle's freight volume, read from its VehicleType in the
 * vehicles dataset, so the value is the same at every time.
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

class CapacityFreightAttribute extends AbstractVehicleAttribute implements NumericAttribute {

	CapacityFreightAttribute(String name, String uuid, VehiclesAttributeFactory factory, VehiclesDataset ds) {
		super(name, uuid, factory, ds);
	}

	@Override
	public double getValue(Id id, float time) {
		VehicleType vehicleType = getVehicleTypeForVehicle(id);
		// An id with no vehicle yields NaN rather than zero, so it stays distinct from a type
		// whose freight volume is zero.
		if (vehicleType == null) {
			return Double.NaN;
		} else {
			return vehicleType.getFreightVolume();
		}
	}
	
	@Override
	public void listValues(NumericValueListener listener) {
		// FIXME handle multiple occurances?
		for (Vehicle v : this.getDataset().getVehicles().getVehicles().values()){
			// Each vehicle adds its type's volume with weight 1.0, so three vehicles of one type
			// add that volume three times; a false return from the listener ends the listing
			// early.
			if (!listener.addValue(v.getVehicleType().getFreightVolume(), 1.0)) {
				return; // do not continue
			}
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		// No default color ramp or float mapping is offered.
		return null;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		return null;
	}

}
