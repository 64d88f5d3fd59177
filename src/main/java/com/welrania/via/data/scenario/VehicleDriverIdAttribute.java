/*
 * Exposes, per vehicle, the driver id of the trip that VehicleTrack.getTrip returns for a given
 * time, as a discrete attribute whose listed values come from all trips of all vehicle tracks.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Shows, per vehicle and time, the driver of the trip under way; the value depends on time, so
 * hasNewData is true.
 */
public class VehicleDriverIdAttribute extends AbstractAttribute implements DiscreteAttribute {

	private VehicleTracks vehicleTracks;

	VehicleDriverIdAttribute(AttributeFactory factory, String uuid, VehicleTracks vehicleTracks) {
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return true;
	}

	@Override
	public String getName() {
		return "Driver Id";
	}

	@Override
	public String getValue(Id id, float time) {
		// Null when the vehicle has no track, no trip at that time, or the trip has no driver.
		VehicleTrack vt = vehicleTracks.get(id);
		VehicleTrack.Trip trip = vt == null ? null : vt.getTrip(time);
		Id driverId = trip == null ? null : trip.getDriverId();
		return driverId == null ? null : driverId.toString();
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// exclude null, if it is included in the list
		for (VehicleTrack track : vehicleTracks.values())
			for (VehicleTrack.Trip t : track.getTrips()) {
				// Each trip reports its driver with count 1, so a driver on three trips gets three
				// addValue calls; a false return from the listener ends the whole listing.
				Id driverId = t.getDriverId();
				if (driverId != null) {
					if (!listener.addValue(driverId.toString(), 1))
						return;
				}
			}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		// A single wildcard rule gives every driver id the same colour, and the float mapping
		// below gives each the same value 1.
		DiscreteColorMapping rules = new DiscreteColorMapping();
		rules.addMapping("*", 0xffff0000);
		return rules;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1);
		return mapping;
	}

    /**
     * This attribute cannot be removed, so remove has nothing to do.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public void remove() {
    }

}
