package com.welrania.via.mapping.option;

import com.welrania.via.mapping.NumericKeyTable;

import java.util.List;

/**
 * Maps numbers to options through a sorted list of class boundaries (key to option): a number gets
 * the option of the largest key not greater than it, so a number equal to a key belongs to the
 * class that starts there. Numbers below the first key get the first option. Options are not
 * mixed, so there is no interpolation.
 * <p>
 * NaN has an entry of its own. A NaN without a NaN entry, or any number in a mapping without
 * entries, gets null; callers then keep their default option.
 */
public class NumericOptionMapping<T> implements OptionMapping<T>
{
	/**
	 * Options are stored as given, not copied, so renaming one shows in every class that holds it.
	 */
	private final NumericKeyTable<Option<T>> entries = new NumericKeyTable<>();

	public static class Entry<T>
	{
		public final double key;
		public final Option<T> value;

		public Entry(final double key, final Option<T> value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Adds an entry; an entry with the same key (NaN included) gets the new option instead.
	 */
	public void addMapping(final double key, final Option<T> value)
	{
		entries.put(key, value);
	}

	public void removeAllMappings()
	{
		entries.clear();
	}

	public Option<T> getValue(final double key)
	{
		// Null mixer and null missing value: options are never mixed. With keys 0 and 10, 9.9 and
		// -5 both get the option of 0, and 10 gets its own.
		return entries.get(key, null, null);
	}

	/**
	 * The entries sorted by key, a NaN entry last. The list is a copy: changing it does not change
	 * the mapping.
	 */
	public List<Entry<T>> getEntries()
	{
		return entries.entries(Entry::new);
	}

	/** The number of entries, a NaN entry included. */
	@Override
	public int size()
	{
		return entries.size();
	}

	/**
	 * Makes dest an exact copy of src.
	 */
	public static <T> void copy(final NumericOptionMapping<T> src, final NumericOptionMapping<T> dest)
	{
		// Read before dest is cleared, so a self-copy keeps its entries; dest gets the same Option
		// objects, not copies.
		final List<Entry<T>> srcEntries = src.getEntries();
		dest.removeAllMappings();
		for (final Entry<T> e : srcEntries)
			dest.addMapping(e.key, e.value);
	}
}
