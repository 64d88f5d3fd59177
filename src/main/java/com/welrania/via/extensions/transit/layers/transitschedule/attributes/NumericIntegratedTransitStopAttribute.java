/*
 * Exposes a numeric value stored under a given attribute name on each stop facility of a transit
 * schedule, converted to double with DoubleUtils. Values do not vary with time, so hasNewData is
 * always false, and lookups by plain Id are not supported and yield NaN. listValues walks every
 * facility to report the stored values, and remove deletes the named attribute from all
 * facilities.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class NumericIntegratedTransitStopAttribute extends AbstractAttribute implements NumericTransitStopAttribute {

	private final TransitSchedule schedule;
	private final String attributeName;


	public NumericIntegratedTransitStopAttribute(final AttributeFactory factory, final String uuid, final TransitSchedule schedule, final String attributeName) {
		super(factory, uuid);
		this.schedule = schedule;
		this.attributeName = attributeName;
	}


	@Override
	public String getName() {
		return attributeName;
	}


	@Override
	public double getValue(final TransitStopFacility stop, final float time) {
		// The time argument is ignored; the value is whatever is stored on the stop under
		// attributeName.
		return DoubleUtils.asDouble(stop.getAttributes().getAttribute(attributeName));
	}


	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}


	@Override
	public double getValue(final Id id, final float time) {
		// Only stop-based lookup works for this attribute; any Id gives NaN.
		return Double.NaN;
	}


	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(0, 0xFFFF0000);
		ramp.addColor(1000, 0xFF0000FF);
		return ramp;
	}


	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0, 1);
		mapping.addMapping(1000, 3);
		return mapping;
	}


	@Override
	public void remove() {
		for (TransitStopFacility stop : this.schedule.getFacilities()) {
			stop.getAttributes().removeAttribute(this.attributeName);
		}
	}


	@Override
	public void listValues(final NumericValueListener listener) {
		for (TransitStopFacility stop : this.schedule.getFacilities()) {
			Object val = stop.getAttributes().getAttribute(this.attributeName);
			// Stops without the attribute are skipped, and each stored value is reported with
			// weight 1.
			if (val != null) {
				listener.addValue(DoubleUtils.asDouble(val), 1);
			}
		}
	}

}
