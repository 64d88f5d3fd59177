package com.welrania.via.mapping.floatnumber;

import com.welrania.via.mapping.WildcardRules;

import java.util.List;

/**
 * Maps texts to floats through an ordered list of rules; the first rule that matches a text gives
 * its value. A rule matches the whole text, and '*' in it stands for any run of characters, so "*"
 * matches every text (see {@link WildcardRules}). A text no rule matches gets
 * {@link NumericFloatMapping#DEFAULT_VALUE}, as what a numeric mapping does not cover.
 */
public class DiscreteFloatMapping implements FloatMapping
{
	/**
	 * Values are boxed to Float for the shared rules.
	 */
	private final WildcardRules<Float> rules = new WildcardRules<>();

	public static class Entry
	{
		/** The rule. */
		public final String key;
		public final float value;

		public Entry(final String key, final float value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Adds a rule at the end; a rule that exists already keeps its place and gets the new value.
	 */
	public void addMapping(final String rule, final float value)
	{
		rules.put(rule, value);
	}

	public void removeAllMappings()
	{
		rules.clear();
	}

	/**
	 * @param text may be null, which is looked up as the empty string
	 */
	public float getValue(final String text)
	{
		// An unmatched text gets 1, the neutral factor a numeric float mapping also uses.
		return rules.get(text, NumericFloatMapping.DEFAULT_VALUE);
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
	public static void copy(final DiscreteFloatMapping src, final DiscreteFloatMapping dest)
	{
		// Read before dest is cleared, so copying a mapping onto itself keeps its rules.
		final List<Entry> srcEntries = src.getMappings();
		dest.removeAllMappings();
		for (final Entry e : srcEntries)
			dest.addMapping(e.key, e.value);
	}
}
