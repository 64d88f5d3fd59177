package com.welrania.via.mapping.option;

import com.welrania.via.mapping.WildcardRules;

import java.util.List;

/**
 * Maps texts to options through an ordered list of rules; the first rule that matches a text
 * gives its option. A rule matches the whole text, and '*' in it stands for any run of characters,
 * so "*" matches every text (see {@link WildcardRules}). A text no rule matches gets null; callers
 * then keep their default option.
 */
public class DiscreteOptionMapping<T> implements OptionMapping<T>
{
	/**
	 * Options are stored as given, not copied, so renaming one shows in every rule that holds it.
	 */
	private final WildcardRules<Option<T>> rules = new WildcardRules<>();

	public static class Entry<T>
	{
		public final String key;
		public final Option<T> value;

		public Entry(final String key, final Option<T> value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Adds a rule at the end; a rule that exists already keeps its place and gets the new option.
	 */
	public void addMapping(final String rule, final Option<T> value)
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
	public Option<T> getValue(final String text)
	{
		// A rule whose option is null cannot be told apart from a text no rule matches.
		return rules.get(text, null);
	}

	/** The rules in their order. The list is a copy: changing it does not change the mapping. */
	public List<Entry<T>> getMappings()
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
	public static <T> void copy(final DiscreteOptionMapping<T> src, final DiscreteOptionMapping<T> dest)
	{
		// Read before dest is cleared, so a self-copy keeps its rules; dest gets the same Option
		// objects, not copies.
		final List<Entry<T>> srcEntries = src.getMappings();
		dest.removeAllMappings();
		for (final Entry<T> e : srcEntries)
			dest.addMapping(e.key, e.value);
	}
}
