/*
 * Exposes, per vehicle and time, the mode string of the trip VehicleTrack.getTrip returns, as a
 * discrete attribute whose listed values are the modes of all trips of all tracks.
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
 * Shows the network mode of the trip a vehicle is on; the value depends on time, so hasNewData is
 * true.
 */
public class VehicleModeAttribute extends AbstractAttribute implements DiscreteAttribute {

	private final VehicleTracks vehicleTracks;

	VehicleModeAttribute(AttributeFactory factory, String uuid, VehicleTracks vehicleTracks) {
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	@Override
	public String getName() {
		return "Network Mode";
	}

	@Override
	public boolean hasNewData(float newTime) {
		return true;
	}

	@Override
	public String getValue(Id vid, float time) {
		// Null when the vehicle has no track or no trip at that time; otherwise the trip's mode as
		// returned.
		VehicleTrack vt = vehicleTracks.get(vid);
		VehicleTrack.Trip t = vt == null ? null : vt.getTrip(time);
		String mode = t == null ? null : t.getMode();
		return mode;
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// One addValue call with count 1 per trip, so a mode used by many trips is reported many
		// times; a false listener return ends the listing.
		for (VehicleTrack track : vehicleTracks.values())
			for (VehicleTrack.Trip t : track.getTrips()) {
				if (!listener.addValue(t.getMode(), 1))
					return;
			}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping rules = new DiscreteColorMapping();
		// One wildcard rule, so every mode gets the same colour and float value 1.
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
