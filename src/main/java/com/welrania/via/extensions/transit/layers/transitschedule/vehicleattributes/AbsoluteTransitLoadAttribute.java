/*
 * Reports how many passengers a transit vehicle carries, reading counts from a shared
 * VehicleLoadCache. getValue returns the count at a time. listValues turns each vehicle's sorted
 * time-to-count map into duration-weighted values, so a count held for 300 time units weighs 300
 * times more than one held for 1.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.layers.transitschedule.VehicleLoadCache;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import it.unimi.dsi.fastutil.doubles.Double2IntMap;
import it.unimi.dsi.fastutil.doubles.Double2IntSortedMap;

public final class AbsoluteTransitLoadAttribute extends AbstractAttribute implements NumericAttribute {

	private final Transit transit;
	private final VehicleLoadCache vehicleLoad;

	public AbsoluteTransitLoadAttribute(final AttributeFactory factory, final String uuid, final Transit transit,
			final VehicleLoadCache vehicleLoad) {
		super(factory, uuid);
		this.transit = transit;
		this.vehicleLoad = vehicleLoad;
	}

	@Override
	public String getName() {
		return "[PT] # Passengers";
	}

	@Override
	public boolean hasNewData(final float newTime) {
		return true;
	}

	@Override
	public double getValue(final Id vehId, final float time) {
		return this.vehicleLoad.getVehicleLoad(vehId, time);
	}

	@Override
	public void listValues(final NumericValueListener listener) {
		for (Id vehId : this.transit.getTransitVehicleIds()) {
			Double2IntSortedMap vehicleLoad = this.vehicleLoad.getVehicleLoad(vehId);
			// Vehicles without cached load entries are skipped.
			if (vehicleLoad != null) {
				// NaN makes the first duration non-finite, so the first entry only primes lastTime
				// and lastValue, and the placeholder -1 is never listed.
				double lastTime = Double.NaN;
				int lastValue = -1;
				for (Double2IntMap.Entry e : vehicleLoad.double2IntEntrySet()) {
					double time = e.getDoubleKey();
					int value = e.getIntValue();

					// Example: entries 100→3 then 160→5 list 3 with weight 60; the final entry's
					// count is never listed because no later time closes its interval.
					double duration = time - lastTime;
					if (Double.isFinite(duration)) {
						// A false return from the listener ends the listing for all remaining
						// vehicles.
						if (!listener.addValue(lastValue, duration)) {
							return;
						}
					}
					lastTime = time;
					lastValue = value;

				}
			}
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping colors = new NumericColorMapping();
		colors.addColor(0d, 0xFFFFFFFF);
		colors.addColor(1d, 0xFF00FF00);
		colors.addColor(50d, 0xFFFF0000);
		return colors;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		final NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0d, 0);
		map.addMapping(1d, 1);
		map.addMapping(50d, 4);
		return map;
	}

	@Override
	public void remove() {
	}

}
