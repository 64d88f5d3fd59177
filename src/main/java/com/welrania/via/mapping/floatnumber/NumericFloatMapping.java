package com.welrania.via.mapping.floatnumber;

import com.welrania.via.mapping.NumericKeyTable;

import java.util.List;

/**
 * Maps numbers to floats through a sorted list of entries (key to value).
 * <p>
 * When interpolating (the default), a number between two keys gets a value between theirs in
 * proportion to its position. Otherwise the keys are class boundaries: a number gets the value of
 * the largest key not greater than it, so a number equal to a key belongs to the class that starts
 * there. Numbers below the first key get the first value, numbers above the last key the last
 * value.
 * <p>
 * NaN has an entry of its own. A NaN without a NaN entry, or any number in a mapping without
 * entries, gets {@link #DEFAULT_VALUE}.
 */
public class NumericFloatMapping implements FloatMapping
{
	/** A neutral width or size factor. */
	static final float DEFAULT_VALUE = 1f;

	private final NumericKeyTable<Float> entries = new NumericKeyTable<>();
	/**
	 * volatile so drawing threads see a change made in the dialog; each lookup reads it once.
	 */
	private volatile boolean interpolating = true;

	public static class Entry
	{
		public final double key;
		public final float value;

		public Entry(final double key, final float value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Adds an entry; an entry with the same key (NaN included) gets the new value instead.
	 */
	public void addMapping(final double key, final float value)
	{
		entries.put(key, value);
	}

	public void removeAllMappings()
	{
		entries.clear();
	}

	public float getValue(final double key)
	{
		// With keys 0 to 2 and 10 to 4, the number 5 gives 3 when interpolating and 2 as classes.
		return entries.get(key, DEFAULT_VALUE, interpolating ? NumericFloatMapping::mix : null);
	}

	private static Float mix(final Float from, final Float to, final double fraction)
	{
		// Computed in double and narrowed to float at the end; fraction 0 gives from exactly, and
		// from 2, to 4, fraction 0.25 give 2.5.
		return (float) (from + (to - from) * fraction);
	}

	/**
	 * The entries sorted by key, a NaN entry last. The list is a copy: changing it does not change
	 * the mapping.
	 */
	public List<Entry> getEntries()
	{
		return entries.entries(Entry::new);
	}

	/** The smallest key, NaN excluded; NaN when there is no such entry. */
	public double getMinValue()
	{
		return entries.minKey();
	}

	/** The largest key, NaN excluded; NaN when there is no such entry. */
	public double getMaxValue()
	{
		return entries.maxKey();
	}

	public boolean isInterpolating()
	{
		return interpolating;
	}

	public void setInterpolating(final boolean interpolating)
	{
		this.interpolating = interpolating;
	}

	/** The number of entries, a NaN entry included. */
	@Override
	public int size()
	{
		return entries.size();
	}

	/**
	 * Makes dest an exact copy of src: its entries are replaced by those of src, and it takes over
	 * whether src interpolates.
	 */
	public static void copy(final NumericFloatMapping src, final NumericFloatMapping dest)
	{
		// Read before dest is cleared, so copy(m, m) leaves m as it was.
		final List<Entry> srcEntries = src.getEntries();
		dest.removeAllMappings();
		for (final Entry e : srcEntries)
			dest.addMapping(e.key, e.value);
		// The interpolation flag is held apart from the entries and has to be copied on its own.
		dest.setInterpolating(src.isInterpolating());
	}
}
