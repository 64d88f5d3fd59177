/*
 * Expresses a transit vehicle's load as a share of its capacity, where capacity is seats plus
 * standing room taken from the vehicle registry. getValue divides the cached passenger count at a
 * time by that capacity. listValues steps through each vehicle's sorted load changes, calls
 * getValue at the start of each interval and weights the result by the interval's length.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.layers.transitschedule.VehicleLoadCache;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import it.unimi.dsi.fastutil.doubles.Double2IntMap;
import it.unimi.dsi.fastutil.doubles.Double2IntSortedMap;

public final class RelativeTransitLoadAttribute extends AbstractAttribute implements NumericAttribute {

	private final Transit transit;
	private final VehicleLoadCache vehicleLoad;
	private final Vehicles vehicles;

	public RelativeTransitLoadAttribute(final AttributeFactory factory, final String uuid, final Transit transit,
			final VehicleLoadCache vehicleLoad, final Vehicles vehicles) {
		super(factory, uuid);
		this.transit = transit;
		this.vehicleLoad = vehicleLoad;
		this.vehicles = vehicles;
	}

	@Override
	public String getName() {
		return "[PT] Occupancy Rate";
	}

	@Override
	public boolean hasNewData(final float newTime) {
		return true;
	}

	@Override
	public double getValue(final Id vehicleId, final float time) {
		Vehicle veh = this.vehicles.getVehicle(vehicleId);
		if (veh == null) {
			// -1 marks a vehicle missing from the registry or lacking a type; it lies below the
			// lowest ramp anchor of 0.
			return -1d;
		}
		VehicleType vehType = veh.getVehicleType();
		if (vehType == null) {
			return -1d;
		}
		int load = this.vehicleLoad.getVehicleLoad(vehicleId, time);
		// Negative seat or standing counts are treated as 0; example: 40 seats and 60 standing
		// places give 100, so 75 passengers yield 0.75.
		double limit = (vehType.getSeats() > 0 ? vehType.getSeats() : 0) + (vehType.getStandingRoom() > 0 ? vehType.getStandingRoom() : 0);
		// A type with no capacity gets divisor 1, so its rate equals its raw passenger count and
		// no division by zero occurs.
		if (limit < 1) {
			limit = 1;
		}
		return Double.valueOf(load / limit);
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping colors = new NumericColorMapping();
		colors.addColor(0d, 0xFFFFFFFF);
		colors.addColor(0.01d, 0xFF00FF00);
		colors.addColor(0.9d, 0xFFFF0000);
		return colors;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		final NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0d, 0);
		map.addMapping(0.01d, 1);
		map.addMapping(0.9d, 4);
		return map;
	}

	@Override
	public void listValues(final NumericValueListener listener) {
		for (Id vehId : this.transit.getTransitVehicleIds()) {
			Double2IntSortedMap vehicleLoad = this.vehicleLoad.getVehicleLoad(vehId);
			if (vehicleLoad == null) {
				continue;
			}
			// NaN makes the first duration non-finite, so the first entry only sets lastTime.
			double lastTime = Double.NaN;
			for (Double2IntMap.Entry e : vehicleLoad.double2IntEntrySet()) {
				double time = e.getDoubleKey();
				double duration = time - lastTime;
				if (Double.isFinite(duration)) {
					// Example: entries at 100 and 160 list the rate queried at time 100 with
					// weight 60; the last entry opens no interval and is never listed.
					double value = getValue(vehId, (float) lastTime);
					// A false return ends the listing for all remaining vehicles.
					if (!listener.addValue(value, duration)) {
						return;
					}
				}
				lastTime = time;
			}
		}
	}

	@Override
	public void remove() {
	}

}
