/*
 * Exposes a vehicle's own id as a discrete attribute; the value never depends on time, so
 * hasNewData is false, and the listed values are the ids of all vehicle tracks.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

class VehicleIdAttribute extends AbstractAttribute implements DiscreteAttribute {

	private final VehicleTracks vehicleTracks;

	VehicleIdAttribute(AttributeFactory factory, String uuid, VehicleTracks vehicleTracks) {
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	@Override
	public String getName() {
		return "Vehicle Id";
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	/**
	 * Does not look up the track, so any id passed in is returned as text even for vehicles
	 * without a track.
	 */
	@Override
	public String getValue(Id vehicleId, float time) {
		return vehicleId.toString();
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// One value with count 1 per track; listing stops as soon as the listener returns false.
		for (VehicleTrack track : vehicleTracks.values()) {
			if (!listener.addValue(track.getId().toString(), 1))
				return;
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping rules = new DiscreteColorMapping();
		// One wildcard rule, so every vehicle id gets the same colour and float value 1.
		rules.addMapping("*", 0xff999999);
		return rules;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1);
		return mapping;
	}

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public void remove() {
    }

}
