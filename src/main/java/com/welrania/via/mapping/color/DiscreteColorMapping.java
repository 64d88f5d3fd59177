package com.welrania.via.mapping.color;

import com.welrania.via.mapping.WildcardRules;

import java.util.List;

/**
 * Maps texts to colors (ARGB ints) through an ordered list of rules; the first rule that matches a
 * text gives its color. A rule matches the whole text, and '*' in it stands for any run of
 * characters, so "*" matches every text (see {@link WildcardRules}). A text no rule matches gets
 * {@link NumericColorMapping#DEFAULT_COLOR}, the same grey a numeric mapping gives to what it does
 * not cover.
 */
public class DiscreteColorMapping implements ColorMapping
{
	/**
	 * Ordering, matching and the thread handling of changes all live in the rules object.
	 */
	private final WildcardRules<Integer> rules = new WildcardRules<>();

	public static class Entry
	{
		/** The rule. */
		public final String value;
		public final int argb;

		public Entry(final String value, final int argb)
		{
			this.value = value;
			this.argb = argb;
		}
	}

	/**
	 * Adds a rule at the end; a rule that exists already keeps its place and gets the new color.
	 */
	public void addMapping(final String rule, final int argb)
	{
		rules.put(rule, argb);
	}

	public void removeAllMappings()
	{
		rules.clear();
	}

	/**
	 * @param text may be null, which is looked up as the empty string
	 */
	public int getColor(final String text)
	{
		// DEFAULT_COLOR is package-private in NumericColorMapping and reachable because both
		// classes share this package.
		return rules.get(text, NumericColorMapping.DEFAULT_COLOR);
	}

	/** The rules in their order. The list is a copy: changing it does not change the mapping. */
	public List<Entry> getMappings()
	{
		return rules.entries(Entry::new);
	}

	@Override
	public int size()
	{
		return rules.size();
	}

	/**
	 * Makes dest an exact copy of src, rules in the same order.
	 */
	public static void copy(final DiscreteColorMapping src, final DiscreteColorMapping dest)
	{
		// Read before dest is cleared, so copying a mapping onto itself keeps its rules.
		final List<Entry> srcEntries = src.getMappings();
		dest.removeAllMappings();
		for (final Entry e : srcEntries)
			dest.addMapping(e.value, e.argb);
	}
}
