/*
 * Stores a time series of string values for each object and returns, for a query time, the value
 * set at or before that time. addValue keeps each object's times sorted with a parallel value
 * array and clears a cached, sorted union of all objects' times. getMinTime, getMaxTime,
 * listValues and hasNewData rebuild that cache on demand through requestAllTimes. listValues
 * weights each value by how long it held: until the object's next sample, or, for the last sample,
 * until the latest time across all objects.
 */
package com.welrania.via.data.attributefactories.filebased;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import it.unimi.dsi.fastutil.floats.FloatOpenHashSet;
import it.unimi.dsi.fastutil.floats.FloatSet;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StringDynamicAttribute extends AbstractAttribute implements DiscreteAttribute
{
	private static final float[] EMPTY_TIMES = new float[0];
	private static final String[] EMPTY_VALUES = new String[0];

	private final String name;
	/**
	 * Each tuple's times are sorted ascending without duplicates, and values[i] is the value set
	 * at times[i].
	 */
	private final Map<Id, DataTuple> data = new ConcurrentHashMap<>();

	/**
	 * Null means stale; requestAllTimes rebuilds it only when null, and addValue sets it to null
	 * when a new time appears.
	 */
	private float[] allTimes = null;
	/**
	 * Index into allTimes from the previous hasNewData call; pos there is never below -1, so the
	 * start value makes the first call return true.
	 */
	private int lastTimeIndex = -99;

	public StringDynamicAttribute(AttributeFactory factory, String uuid, String name)
	{
		super(factory, uuid);
		this.name = name;
	}

	@Override
	public String getValue(Id id, float time)
	{
		DataTuple d = data.get(id);
		if(d == null)
			return null;

		// An exact hit returns that sample; otherwise the insertion point is converted to the
		// sample just before it, e.g. times {1,5}, time 3 gives -2, then 1, then 0, so values[0].
		int idx = Arrays.binarySearch(d.times, time);
		if(idx >= 0)
			return d.values[idx];
		idx = -idx - 1;
		// The query time is earlier than the first sample (times {1,5}, time 0.5 gives -1, then
		// 0), so the object has no value yet.
		if(idx == 0)
			return null;
		idx--;
		return d.values[idx];
	}

	public void addValue(Id id, float time, String value)
	{
		DataTuple d = data.computeIfAbsent(id, id1 -> new DataTuple());
		int insert = Arrays.binarySearch(d.times, time);
		// An existing time keeps the times array unchanged, so only the value is overwritten and
		// the allTimes cache stays valid.
		if(insert >= 0)
		{
			d.values[insert] = value;
		}
		else
		{
			// The arrays are rebuilt one longer with the new sample at its sorted slot, e.g. times
			// {1,5} plus 3 gives {1,3,5}.
			insert = -insert - 1;

			float[] newTimes = new float[d.times.length + 1];
			String[] newValues = new String[d.values.length + 1];
			System.arraycopy(d.times, 0, newTimes, 0, insert);
			System.arraycopy(d.values, 0, newValues, 0, insert);

			newTimes[insert] = time;
			newValues[insert] = value;

			System.arraycopy(d.times, insert, newTimes, insert + 1, d.times.length - insert);
			System.arraycopy(d.values, insert, newValues, insert + 1, d.values.length - insert);

			d.times = newTimes;
			d.values = newValues;

			allTimes = null;
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules()
	{
		DiscreteColorMapping ramp = new DiscreteColorMapping();
		ramp.addMapping("*", 0xFFFF0000);
		return ramp;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping()
	{
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1.0f);
		return mapping;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void remove()
	{
		data.clear();
	}

	@Override
	public void listValues(DiscreteValueListener listener)
	{
		requestAllTimes();

		// With no samples anywhere nothing is reported; otherwise maxTime closes each object's
		// final interval, e.g. times {2,5} with maxTime 9 report values[0] for 3 and values[1] for
		// 4.
		if(allTimes.length > 0)
		{
			float maxTime = allTimes[allTimes.length - 1];
			for(DataTuple t : data.values())
			{
				for(int i = 1; i < t.times.length; ++i)
				{
					// A false from the listener ends the whole enumeration, not just this object.
					if(!listener.addValue(t.values[i - 1], t.times[i] - t.times[i - 1]))
						return;
				}
				if(t.times.length > 0 && !listener.addValue(t.values[t.values.length - 1], maxTime - t.times[t.times.length - 1]))
					return;
			}
		}
	}

	public Map<Id, DataTuple> getData()
	{
		return data;
	}

	@Override
	public float getMinTime()
	{
		requestAllTimes();
		if(allTimes.length > 0)
			return allTimes[0];
		// NaN signals that no object has any sample.
		return Float.NaN;
	}

	@Override
	public float getMaxTime()
	{
		requestAllTimes();
		if(allTimes.length > 0)
			return allTimes[allTimes.length - 1];
		return Float.NaN;
	}

	private void requestAllTimes()
	{
		if(allTimes == null)
		{
			// The set drops times shared by several objects before sorting.
			FloatSet set = new FloatOpenHashSet();
			for(DataTuple d : data.values())
			{
				for(float f : d.times)
					set.add(f);
			}
			float[] array = set.toFloatArray();
			Arrays.sort(array);
			allTimes = array;
		}
	}

	@Override
	public boolean hasNewData(float newTime)
	{
		requestAllTimes();
		// Maps newTime to the index of the last known time at or before it, or -1 before all of
		// them; e.g. allTimes {1,4} and newTime 2 give -2, then 0.
		int pos = Arrays.binarySearch(allTimes, newTime);
		if(pos < 0)
		{
			pos = -pos - 1;
			pos--;
		}

		// Reports a change only when newTime crosses into another sample interval since the
		// previous call.
		boolean hasChanged = pos != lastTimeIndex;

		lastTimeIndex = pos;

		return hasChanged;
	}

	/**
	 * Starts with the shared empty arrays; addValue replaces the arrays on each insertion instead
	 * of growing them.
	 */
	static class DataTuple
	{
		float[] times = EMPTY_TIMES;
		String[] values = EMPTY_VALUES;
	}
}
