package com.welrania.via.mapping.color;

import com.welrania.via.mapping.NumericKeyTable;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.List;

/**
 * Maps numbers to colors through a sorted list of entries (value to ARGB color).
 * <p>
 * When interpolating (the default), a number between two entries gets a color mixed between
 * theirs in proportion to its position, channel by channel, alpha included. Otherwise the entries
 * are class boundaries: a number gets the color of the largest entry value not greater than it, so
 * a number equal to a boundary belongs to the class that starts there. Numbers below the first
 * entry get the first color, numbers above the last entry the last color.
 * <p>
 * NaN has an entry of its own. A NaN without a NaN entry, or any number in a mapping without
 * entries, gets {@link #DEFAULT_COLOR}.
 */
public class NumericColorMapping implements ColorMapping
{
	/** Opaque grey, the color the setup dialogs also give a new NaN entry. */
	static final int DEFAULT_COLOR = 0xFF808080;

	private final NumericKeyTable<Integer> entries = new NumericKeyTable<>();
	/**
	 * volatile so drawing threads see a change made in the dialog; each lookup reads it once.
	 */
	private volatile boolean interpolating = true;

	public static class Entry
	{
		public final double value;
		public final int argb;

		public Entry(final double value, final int argb)
		{
			this.value = value;
			this.argb = argb;
		}
	}

	/**
	 * Adds an entry; an entry with the same value (NaN included) gets the new color instead.
	 */
	public void addColor(final double value, final int argb)
	{
		entries.put(value, argb);
	}

	/**
	 * Adds an opaque color given by its red, green and blue parts (0 to 255).
	 */
	public void addColor(final double value, final int red, final int green, final int blue)
	{
		addColor(value, ColorUtils.color2int(red, green, blue, 255));
	}

	public void removeAllEntries()
	{
		entries.clear();
	}

	public int getColor(final double value)
	{
		// The mixer is picked per call, and null makes the table look the number up by classes.
		// With entries 0 and 100, the number 50 passes fraction 0.5 to ColorUtils.mix when
		// interpolating, and gets the color of 0 otherwise.
		return entries.get(value, DEFAULT_COLOR, interpolating ? ColorUtils::mix : null);
	}

	/**
	 * The entries sorted by value, a NaN entry last. The list is a copy: changing it does not
	 * change the mapping.
	 */
	public List<Entry> getEntries()
	{
		return entries.entries(Entry::new);
	}

	/** The smallest entry value, NaN excluded; NaN when there is no such entry. */
	public double getMinValue()
	{
		return entries.minKey();
	}

	/** The largest entry value, NaN excluded; NaN when there is no such entry. */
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
	public static void copy(final NumericColorMapping src, final NumericColorMapping dest)
	{
		// Read before dest is cleared, so copy(m, m) leaves m as it was.
		final List<Entry> srcEntries = src.getEntries();
		dest.removeAllEntries();
		for (final Entry e : srcEntries)
			dest.addColor(e.value, e.argb);
		// The interpolation flag is held apart from the entries and has to be copied on its own.
		dest.setInterpolating(src.isInterpolating());
	}
}
