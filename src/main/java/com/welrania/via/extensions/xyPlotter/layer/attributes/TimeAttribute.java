/*
 * Provides the model's current visualization time as a numeric attribute with the same value for
 * every point and every Id. Both getValue overloads read the time model's current time when
 * called. listValues enumerates the whole numbers across the current time range. hasNewData always
 * returns true, whatever time is passed in.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;

public class TimeAttribute implements NumericXyAttribute {
	private final ViaModel model;
	private final BuiltinAttributesFactory factory;

	public TimeAttribute(ViaModel model, BuiltinAttributesFactory factory) {
		this.model = model;
		this.factory = factory;
	}

	@Override
	public double getValue(XyDataPoint pt) {
		return model.timeModel().getCurrentTime();
	}

	@Override
	public double getValue(Id id, float time) {
		return model.timeModel().getCurrentTime();
	}

	@Override
	public void remove() {
		;
	}

	@Override
	public void listValues(NumericValueListener listener) {
		// Both bounds are truncated to int and both are included. With a minimum of 0.0 and a
		// maximum of 3.9, the values 0, 1, 2 and 3 are listed, each with weight 1.0, until the
		// listener returns false.
		int minTime = (int) model.timeModel().getCurrentMinTime();
		int maxTime = (int) model.timeModel().getCurrentMaxTime();
		for (int time = minTime; time <= maxTime; time++) {
			if (!listener.addValue(time, 1.0))
				return;
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping mapping = new NumericColorMapping();
		mapping.addColor(0.0, Color.RED.getRGB());
		// The anchors are 0, 43200 and 86400 (12 * 3600 and 24 * 3600), taking red, green and
		// blue. The float mapping below uses the same three anchors, rising from 1.0f to 3.0f and
		// back.
		mapping.addColor(12.0 * 3600.0, Color.GREEN.getRGB());
		mapping.addColor(24.0 * 3600.0, Color.BLUE.getRGB());
		return mapping;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0.0, 1.0f);
		mapping.addMapping(12.0 * 3600.0, 3.0f);
		mapping.addMapping(24.0 * 3600.0, 1.0f);
		return mapping;
	}

	@Override
	public String getName() {
		return "Visualization Time";
	}

	@Override
	public String getUUID() {
		// A fixed string, so every instance reports the same UUID.
		return "xy:time";
	}

	@Override
	public AttributeFactory getFactory() {
		return factory;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return true;
	}
}
