/*
 * Exposes a named custom attribute stored on each transit route as a numeric attribute. getValue
 * converts one route's stored object with DoubleUtils.asDouble. listValues walks every line of the
 * schedule and every route within it, converts each non-null value the same way and reports it
 * with weight 1.0. remove deletes the attribute from all those routes. Unlike the discrete route
 * attribute, getValue here takes only the route, with no line argument.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

/**
 * Route based attribute for transit route retrieved from numeric custom attributes in the route
 */
public class NumericIntegratedTransitRouteAttribute extends AbstractAttribute implements NumericTransitRouteAttribute {

	private final TransitSchedule schedule;
	private final String attributeName;

	public NumericIntegratedTransitRouteAttribute(AttributeFactory factory, String uuid, TransitSchedule schedule, String attributeName) {
		super(factory, uuid);
		this.schedule = schedule;
		this.attributeName = attributeName;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public double getValue(TransitRoute route, float time) {
		// There is no null check before conversion; for a missing attribute the result is whatever
		// asDouble returns for null.
		return DoubleUtils.asDouble(route.getAttributes().getAttribute(attributeName));
	}

	@Override
	public double getValue(Id id, float time) {
		// Id lookups always give NaN, since the values live on route objects.
		return Double.NaN;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// The default ramp anchors opaque red at 0 and opaque blue at 1000.
		ramp.addColor(0.0, 0xFFFF0000);
		ramp.addColor(1000.0, 0xFF0000FF);
		return ramp;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		// The default float mapping goes from 1 at value 0 to 3 at value 1000.
		mapping.addMapping(0.0, 1f);
		mapping.addMapping(1000.0, 3f);
		return mapping;
	}

	@Override
	public void remove() {
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) route.getAttributes().removeAttribute(attributeName);
		}
	}

	@Override
	public void listValues(NumericValueListener listener) {
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				Object val = route.getAttributes().getAttribute(attributeName);
				// Skipping null keeps routes without the attribute out of the listed values.
				if (val != null) listener.addValue(DoubleUtils.asDouble(val), 1.0);
			}
		}
	}
}
