/*
 * A built-in numeric attribute that gives every id the same value: the time model's current time.
 * listValues enumerates the whole seconds between the current minimum and maximum time. hasNewData
 * reports whether the time passed in differs from the last one seen. The attribute cannot be
 * removed, and its default color and float mappings span 0 to 24*3600 seconds.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class TimeAttribute implements NumericAttribute
{
	private final ViaModel model;
	private final BuiltinAttributesFactory factory;
	/**
	 * NaN compares unequal to every float, so the first hasNewData call always returns true. A NaN
	 * argument also returns true on every call.
	 */
	private float lastTime = Float.NaN;


	public TimeAttribute(ViaModel model, BuiltinAttributesFactory factory)
	{
		this.model = model;
		this.factory = factory;
	}


	@Override
	public String getName()
	{
		return "Time";
	}


	@Override
	public String getUUID()
	{
		return "time";
	}


	@Override
	public AttributeFactory getFactory()
	{
		return factory;
	}


	@Override
	public void listValues(NumericValueListener listener)
	{
		// The casts truncate toward zero. For a range of 3600.7 to 7200.2, the loop lists 3600
		// through 7200, which is 3601 values, each with weight 1.0.
		int minTime = (int)model.timeModel().getCurrentMinTime();
		int maxTime = (int)model.timeModel().getCurrentMaxTime();
		for (int time = minTime; time <= maxTime; time++)
		{
			// A false return from the listener stops the enumeration early.
			if (!listener.addValue(time, 1.0))
				return;
		}
	}


	@Override
	public boolean hasNewData(float newTime)
	{
		boolean hasChanged = newTime != lastTime;
		if (hasChanged)
		{
			lastTime = newTime;
			return true;
		}
		return false;
	}


	@Override
	public void remove()
	{

	}


	@Override
	public boolean isRemovable()
	{
		return false;
	}


	@Override
	public double getValue(Id id, float time)
	{
		// Both id and time are ignored, so every id gets the same value at a given moment.
		return model.timeModel().getCurrentTime();
	}


	@Override
	public NumericColorMapping getDefaultColorRamp()
	{
		// The stops are in seconds: 0, 21600, 43200, 64800 and 86400. The darkest color sits at
		// the two ends of the day and the lightest gray at noon.
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(0, 0xFF000000);
		ramp.addColor(6 * 3600, 0xFF111111);
		ramp.addColor(12 * 3600, 0xFF444444);
		ramp.addColor(18 * 3600, 0xFF111111);
		ramp.addColor(24 * 3600, 0xFF000000);
		return ramp;
	}


	@Override
	public NumericFloatMapping getDefaultFloatMapping()
	{
		NumericFloatMapping map = new NumericFloatMapping();
		// Both ends map to 1, so the float value is constant across the day.
		map.addMapping(0, 1f);
		map.addMapping(24 * 3600, 1f);
		return map;
	}

}
