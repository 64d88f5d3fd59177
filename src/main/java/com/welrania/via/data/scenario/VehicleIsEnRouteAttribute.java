/*
 * Reports whether a vehicle is on a trip at a given time as the text true or false. Besides point
 * lookups, it can list each vehicle's whole timeline as alternating false and true intervals built
 * from its trips.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueEnumerator2;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.attributes.DiscreteValueListener2;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class VehicleIsEnRouteAttribute extends AbstractAttribute implements DiscreteAttribute, DiscreteValueEnumerator2 {
	public static final String ATTRIBUTE_NAME = "Is en-route";
	public static final String trueString = "true";
	public static final String falseString = "false";
	private final VehicleTracks vehicleTracks;

	public VehicleIsEnRouteAttribute(AttributeFactory factory, String uuid, VehicleTracks vehicleTracks) {
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	@Override
	public String getName() {
		return ATTRIBUTE_NAME;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return true;
	}

	@Override
	public String getValue(Id vehicleId, float time) {
		VehicleTrack vehicleTrack = vehicleTracks.get(vehicleId);
		if (vehicleTrack != null) {
			VehicleTrack.Trip trip = vehicleTrack.getTrip(time);
			// A vehicle with no track, or no trip at that time, counts as false.
			return trip == null ? falseString : trueString;
		}
		return falseString;
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		// Both values are always offered, whatever the tracks contain.
		listener.addValue(falseString, 1);
		listener.addValue(trueString, 1);
	}

	@Override
	public void listValues(Id id, DiscreteValueListener2 listener) {
		VehicleTrack vehicleTrack = vehicleTracks.get(id);
		if (vehicleTrack != null) {
			// Trips (100, 200) and (300, 400) produce false 0 to 100, true 100 to 200, false 200
			// to 300, true 300 to 400, then a closing false from 400. A trip starting at 0 gets no
			// leading false interval; a false listener return aborts.
			double lastTime = 0;
			for (VehicleTrack.Trip trip : vehicleTrack.getTrips()) {
				if (trip.getStartTime() > lastTime) {
					if (!listener.addValue(id, lastTime, trip.getStartTime() - lastTime, falseString))
						return;
				}
				if (!listener.addValue(id, trip.getStartTime(), trip.getEndTime() - trip.getStartTime(), trueString))
					return;
				lastTime = trip.getEndTime();
			}
			// add a closing falseString after last trip
			if (lastTime != 0) {
				// A last trip ending at 80000 gives a closing duration of 6400; ending at 90000
				// gives 3600. When lastTime is still 0, as for a track with no trips, no closing
				// interval is added.
				double duration = (lastTime < 86400) ? 86400 - lastTime : 3600;
				if (!listener.addValue(id, lastTime, duration, falseString))
					return;
			}
		}
	}

	@Override
	public void listValues(DiscreteValueListener2 listener) {
		vehicleTracks.values().forEach(vehicleTrack -> listValues(vehicleTrack.getId(), listener));
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping(trueString, 0xffff0000);
		colors.addMapping(falseString, 0xff0000ff);
		return colors;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping(trueString, 3);
		mapping.addMapping(falseString, 1);
		return mapping;
	}

	@Override
	public void remove() {
	}

}
