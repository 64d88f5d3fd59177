/*
 * Sums the capacities of all of a facility's activity options into one numeric value that does not
 * change over time. The id-based getValue looks the facility up and delegates to the Facility
 * overload, which listValues also calls for every facility with weight 1.0. Its default colour
 * ramp and float mapping match those of CapacityAttribute.
 */
package com.welrania.via.layers.facilities.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class TotalCapacityAttribute extends AbstractAttribute implements NumericAttribute {

	private static final double defaultValue = 0;
	private final FacilitiesDataset facilities;
	public TotalCapacityAttribute(AttributeFactory factory, String uuid, FacilitiesDataset facilities) {
		super(factory, uuid);
		this.facilities = facilities;
	}
	@Override
	public double getValue(Id facilityId, float time) {
		// If getFacility yields null for an unknown id, the loop in the overload throws
		// NullPointerException.
		Facility facility = facilities.getFacilities().getFacility(facilityId);
		return getValue(facility, time);
	}
	
	public double getValue(Facility facility, float time) {
		// A facility with no options sums to 0. For example, options with capacities 500 and 1500
		// give 2000.
		double sum = 0;
		for (ActivityOption ao : facility.getActivityOptions()) {
			sum += ao.getCapacity();
		}
		return sum;
	}
	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return "Total Capacity";
	}

	@Override
	public void listValues(NumericValueListener listener) {
		for (Facility facility : facilities.getFacilities().values()) {
			// Passing 0 as the time is harmless because the sum never depends on time.
			double value = getValue(facility, 0);
			if (!listener.addValue(value, 1.0)) {
				break;
			}
		}
	}

	
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// Totals run higher than any single option's capacity, yet the breakpoints stay at 300,
		// 1000 and 2000, as in CapacityAttribute.
		ramp.addColor(300, 0xffff0000);
		ramp.addColor(1000, 0xffffff00);
		ramp.addColor(2000, 0xff00ff00);
		return ramp;
	}
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		// Totals of 300, 1000 and 2000 map to 1, 2 and 4.
		map.addMapping(300, 1);
		map.addMapping(1000, 2);
		map.addMapping(2000, 4);
		return map;
	}
	@Override
	public void remove() {
		// nothing
		
	}
}
