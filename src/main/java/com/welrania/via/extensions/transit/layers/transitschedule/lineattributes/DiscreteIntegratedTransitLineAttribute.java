/*
 * Exposes a named custom attribute stored on each transit line of a schedule as a discrete,
 * string-valued attribute. Each value is read from the line's own attribute container and turned
 * into text with toString, so any stored type shows up as a string. listValues walks every line of
 * the schedule and reports each non-null value with weight 1.0. remove deletes the attribute from
 * every line. Values never depend on the time argument, and hasNewData always answers false.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.lineattributes;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Line based attribute for transit lines retrieved from discrete custom attributes in the line.
 */
public class DiscreteIntegratedTransitLineAttribute extends AbstractAttribute implements DiscreteTransitLineAttribute {

	/**
	 * Shared schedule whose lines are scanned by remove and listValues.
	 */
	private final TransitSchedule schedule;
	private final String attributeName;

	public DiscreteIntegratedTransitLineAttribute(AttributeFactory factory, String uuid, TransitSchedule schedule, String attributeName) {
		super(factory, uuid);
		this.schedule = schedule;
		this.attributeName = attributeName;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public String getValue(TransitLine line, float time) {
		Object o = line.getAttributes().getAttribute(attributeName);
		// A line without the attribute yields null rather than the text "null".
		return o == null ? null : o.toString();
	}

	@Override
	public String getValue(Id id, float time) {
		// Values are only reachable through a TransitLine, so lookups by id always return null.
		return null;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		// A single rule under the key "*" holds opaque red in ARGB form.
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
		// Deletes the stored data itself from every line in the schedule, so it cannot be read
		// back afterwards.
		for (TransitLine line : schedule.getTransitLines()) line.getAttributes().removeAttribute(attributeName);
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		for (TransitLine line : schedule.getTransitLines()) {
			Object val = line.getAttributes().getAttribute(attributeName);
			// Lines lacking the attribute are skipped, and each present value counts once, so a
			// value shared by three lines is reported three times.
			if (val != null) listener.addValue(val.toString(), 1.0);
		}
	}
}
