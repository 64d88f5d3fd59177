/*
 * Labels a vehicle with its vehicle type's id as text, looked up in the Vehicles registry given at
 * construction. A null id, or a vehicle missing from that registry, yields null. listValues offers
 * one value per registered type, and the default mappings key on "train", "bus" and "*".
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class PtVehicleTypeAttribute extends AbstractAttribute implements DiscreteAttribute {

	private final Vehicles transitVehicles;

	public PtVehicleTypeAttribute(final AttributeFactory factory, final String uuid, final Vehicles transitVehicles) {
		super(factory, uuid);
		this.transitVehicles = transitVehicles;
	}

	@Override
	public String getName() {
		return "[PT] Transit Vehicle Type";
	}


	/**
	 * getValue ignores the time, so a new time never brings new data.
	 */
	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}

	@Override
	public String getValue(final Id vehicleId, final float time) {
		if (vehicleId != null) {
			Vehicle veh = this.transitVehicles.getVehicle(vehicleId);
			if (veh != null) {
				return veh.getVehicleType().getId().toString();
			}
		}
		return null;
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		for (VehicleType vehType : this.transitVehicles.getVehicleTypes().values()) {
			// Each type is offered with weight 1; a false return from the listener stops the
			// listing.
			if (!listener.addValue(vehType.getId().toString(), 1)) {
				break;
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping("train", 0xFFFF0000);
		colors.addMapping("bus", 0xFF00FF00);
		colors.addMapping("*", 0xFF0000FF);
		return colors;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		// All three entries map to 1, so by default the type alone does not change the float
		// value.
		mapping.addMapping("train", 1);
		mapping.addMapping("bus", 1);
		mapping.addMapping("*", 1);
		return mapping;
	}

	@Override
	public void remove() {
	}

}
