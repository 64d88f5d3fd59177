/*
 * Reports, for each facility, the capacity of the activity option whose type was fixed at
 * construction, as a numeric attribute that does not change over time. A facility with no option
 * of that type yields 0. listValues passes every facility's value to the listener with weight 1.0
 * until the listener declines more. The default colour ramp and float mapping share the
 * breakpoints 300, 1000 and 2000.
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

public class CapacityAttribute extends AbstractAttribute implements NumericAttribute {

	/**
	 * Returned when a facility lacks an option of the type, so such facilities still appear in
	 * listValues, as 0.
	 */
	private static final double defaultValue = 0;
	private final FacilitiesDataset facilities;
	private final String activityType;
	public CapacityAttribute(AttributeFactory factory, String uuid, FacilitiesDataset facilities, String activityType) {
		super(factory, uuid);
		this.facilities = facilities;
		this.activityType = activityType;
	}
	@Override
	public double getValue(Id facilityId, float time) {
		// There is no null check here: if getFacility yields null for an unknown id, the next line
		// throws NullPointerException.
		Facility facility = facilities.getFacilities().getFacility(facilityId);
		ActivityOption activityOption = facility.getActivityOption(activityType);
		if (activityOption == null) return defaultValue;
		return activityOption.getCapacity();
	}
	
	/**
	 * Works from an existing Facility so listValues avoids an id lookup per facility; it repeats
	 * the lookup logic of the id-based overload.
	 */
	public double getValue(Facility facility, float time) {
		ActivityOption activityOption = facility.getActivityOption(activityType);
		if (activityOption == null) return defaultValue;
		return activityOption.getCapacity();
	}
	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
		// nothing to do
	}
	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getName() {
		// The name carries the activity type, so type "work" gives "Capacity 'work'" and instances
		// for different types can be told apart.
		return "Capacity '" + activityType + "'";
	}

	@Override
	public void listValues(NumericValueListener listener) {
		for (Facility facility : facilities.getFacilities().values()) {
			// Passing 0 as the time is harmless because the value never depends on time.
			double value = getValue(facility, 0);
			if (!listener.addValue(value, 1.0)) {
				break;
			}
		}
	}
	
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// The colours are ARGB with full alpha: red at capacity 300, yellow at 1000, green at
		// 2000.
		ramp.addColor(300, 0xffff0000);
		ramp.addColor(1000, 0xffffff00);
		ramp.addColor(2000, 0xff00ff00);
		return ramp;
	}
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		// The float values double across the top two breakpoints: 300 maps to 1, 1000 to 2 and
		// 2000 to 4.
		map.addMapping(300, 1);
		map.addMapping(1000, 2);
		map.addMapping(2000, 4);
		return map;
	}
}
