/*
 * Exposes each link's free speed as a numeric link attribute, converted from the stored meters per
 * second into a unit the user can pick. The settings panel changes the unit through setSpeedUnit,
 * and the next hasNewData call reports that change exactly once so the display can refresh. Both
 * getValue overloads and listValues use the same conversion.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class FreespeedAttribute extends AbstractAttribute implements NumericLinkAttribute {
	public static final String NAME = "Free Speed";

	private final NetworkLayer layer;
	private SpeedUnit speedUnit = SpeedUnit.METER_PER_SECOND;
	/**
	 * The unit last reported by hasNewData; comparing it with speedUnit is how a unit change is
	 * detected.
	 */
	private SpeedUnit lastSpeedUnit = SpeedUnit.METER_PER_SECOND;

	public FreespeedAttribute(AttributeFactory factory, String uuid, NetworkLayer layer) {
		super(factory, uuid);
		this.layer = layer;
	}

	@Override
	public double getValue(Link link, float time) {
		// Link free speed is read as meters per second and converted into the selected unit.
		return SpeedUnit.convert(link.getFreespeed(), SpeedUnit.METER_PER_SECOND, speedUnit);
	}

	@Override
	public double getValue(Id linkId, float time) {
		return getValue(layer.getLink(linkId), time);
	}

	@Override
	public boolean hasNewData(float newTime) {
		// Returns true on the first call after the unit changes and then syncs the two fields, so
		// a second call returns false until the next change.
		if (lastSpeedUnit != speedUnit) {
			lastSpeedUnit = speedUnit;
			return true;
		}
		return false;
	}

	@Override
	public void remove() {

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	public SpeedUnit getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(SpeedUnit speedUnit) {
		// Does not itself signal a change; the difference is picked up by the next hasNewData
		// call.
		this.speedUnit = speedUnit;
	}

	public void listValues(NumericValueListener listener) {
		NetworkLayer.LinkIterator linkIter = layer.linkIterator();
		while(linkIter.hasNext()) {
			Link link = linkIter.next();
			// Converts each value just as getValue does, so listed values and displayed values are
			// in the same unit.
			double value = SpeedUnit.convert(link.getFreespeed(), SpeedUnit.METER_PER_SECOND, speedUnit);
			if (!listener.addValue(value, 1.0)) {
				return;
			}
		}
	}

	public Attribute.AttributePanel createSettingsPanel() {
		// Each call builds a new panel bound to this attribute.
		return new FreespeedSettingsPanel(this);
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(8.333333969116211, 0xFFFF0000);
		ramp.addColor(12.5, 0xFFFFFF00);
		ramp.addColor(20.83333396911621, 0xFF00FF00);
		ramp.addColor(30.555557250976562, 0xFF0000FF);
		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		// Thresholds are given in meters per second: 30.0 / 3.6 is about 8.33 and maps to 1, 110.0
		// / 3.6 is about 30.56 and maps to 2.
		map.addMapping(30.0 / 3.6, 1);
		map.addMapping(110.0 / 3.6, 2);
		return map;
	}
}
