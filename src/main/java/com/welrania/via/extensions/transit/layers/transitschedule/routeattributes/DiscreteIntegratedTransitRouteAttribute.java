/*
 * Exposes a named custom attribute stored on each transit route as a discrete, string-valued
 * attribute. getValue reads only the route's attribute container. listValues and remove walk every
 * line of the schedule and every route of each line. listValues reports each non-null value as
 * text with weight 1.0, and remove deletes the attribute from each route. Values do not change
 * with time, so hasNewData always answers false.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.routeattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Route based attribute for transit routes retrieved from discrete custom attributes in the route.
 */
public class DiscreteIntegratedTransitRouteAttribute extends AbstractAttribute implements DiscreteTransitRouteAttribute {

	private final TransitSchedule schedule;
	private final String attributeName;

	public DiscreteIntegratedTransitRouteAttribute(AttributeFactory factory, String uuid, TransitSchedule schedule, String attributeName) {
		super(factory, uuid);
		this.schedule = schedule;
		this.attributeName = attributeName;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public String getValue(TransitLine line, TransitRoute route, float time) {
		Object o = route.getAttributes().getAttribute(attributeName);
		// A route without the attribute yields null.
		return o == null ? null : o.toString();
	}

	@Override
	public String getValue(Id id, float time) {
		// Route values need a TransitRoute object, so id lookups always return null.
		return null;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		mapping.addMapping("*", 0xFFFF0000);
		return mapping;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1f);
		return mapping;
	}

	@Override
	public void remove() {
		for (TransitLine line : schedule.getTransitLines()) {
			// Clears the stored attribute from every route of every line, not only from the line's
			// own attributes.
			for (TransitRoute route : line.getRoutes()) route.getAttributes().removeAttribute(attributeName);
		}
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				Object val = route.getAttributes().getAttribute(attributeName);
				// Each route with a value is reported once, so two routes both holding "A" report
				// "A" twice.
				if (val != null) listener.addValue(val.toString(), 1.0);
			}
		}
	}
}
