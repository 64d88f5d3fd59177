package com.welrania.via.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * The rules of a discrete mapping: an ordered list of text patterns, each with a value. A pattern
 * matches a whole text; '*' in it stands for any run of characters (also none), every other
 * character stands for itself. A text is looked up against the rules in their order and the first
 * rule that matches gives the value, so "car,pt" followed by "*car*" and "*" gives "car,pt" its own
 * value, other texts containing "car" the second and everything else the third. Shared by the
 * discrete color, float and option mappings.
 * <p>
 * As with {@link NumericKeyTable}, every change builds a new immutable state, so layers can look
 * values up on their own threads while a dialog changes the rules.
 */
public final class WildcardRules<V>
{
	/** Texts with many distinct values (ids) must not fill the memory; past this size lookups are not cached. */
	private static final int MAX_CACHED = 10000;

	/**
	 * Swapped whole on each change; a lookup keeps the state it fetched, together with that
	 * state's cache.
	 */
	private volatile State state = new State(new String[0], new Pattern[0], new Object[0]);

	/**
	 * Adds a rule at the end. Adding a rule that exists already keeps it at its place and only
	 * replaces its value.
	 */
	public synchronized void put(final String rule, final V value)
	{
		final State s = state;
		final int n = s.rules.length;
		for (int i = 0; i < n; i++)
		{
			// Rules compare as exact text, so "A*" and "a*" are two rules.
			if (s.rules[i].equals(rule))
			{
				final Object[] values = s.values.clone();
				values[i] = value;
				// Rules and patterns never change and can be shared. The new state starts with an
				// empty cache, so no lookup from before the change is reused.
				state = new State(s.rules, s.patterns, values);
				return;
			}
		}
		final String[] rules = Arrays.copyOf(s.rules, n + 1);
		final Pattern[] patterns = Arrays.copyOf(s.patterns, n + 1);
		final Object[] values = Arrays.copyOf(s.values, n + 1);
		rules[n] = rule;
		patterns[n] = toPattern(rule);
		values[n] = value;
		state = new State(rules, patterns, values);
	}

	public synchronized void clear()
	{
		state = new State(new String[0], new Pattern[0], new Object[0]);
	}

	/**
	 * The value of the first rule matching the text, or the given missing value when none does. A
	 * null text is looked up as the empty string, which only rules like "*" match.
	 */
	@SuppressWarnings("unchecked")
	public V get(final String text, final V missing)
	{
		final State s = state;
		final int i = s.find(text == null ? "" : text);
		return i < 0 ? missing : (V) s.values[i];
	}

	/** The rules in their order, made into entries with the given maker. */
	@SuppressWarnings("unchecked")
	public <E> List<E> entries(final BiFunction<String, V, E> maker)
	{
		final State s = state;
		final List<E> list = new ArrayList<>(s.rules.length);
		for (int i = 0; i < s.rules.length; i++)
			list.add(maker.apply(s.rules[i], (V) s.values[i]));
		return list;
	}

	public int size()
	{
		return state.rules.length;
	}

	private static Pattern toPattern(final String rule)
	{
		final StringBuilder regex = new StringBuilder();
		int start = 0;
		int star;
		// Each '*' becomes .* and the text between stars is quoted, so '.' or '(' in a rule match
		// only themselves; "a.b*" gives \Qa.b\E.*.
		while ((star = rule.indexOf('*', start)) >= 0)
		{
			if (star > start)
				regex.append(Pattern.quote(rule.substring(start, star)));
			regex.append(".*");
			start = star + 1;
		}
		if (start < rule.length())
			regex.append(Pattern.quote(rule.substring(start)));
		// DOTALL lets '*' match line breaks in the text as well.
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static final class State
	{
		final String[] rules;
		final Pattern[] patterns;
		final Object[] values;
		/** Text to the index of the first matching rule (-1 for none); valid for this state only. */
		private final ConcurrentHashMap<String, Integer> cache = new ConcurrentHashMap<>();

		State(final String[] rules, final Pattern[] patterns, final Object[] values)
		{
			this.rules = rules;
			this.patterns = patterns;
			this.values = values;
		}

		int find(final String text)
		{
			final Integer cached = cache.get(text);
			if (cached != null)
				return cached;
			int found = -1;
			for (int i = 0; i < patterns.length; i++)
			{
				// matches() requires the whole text to match, not just a part of it.
				if (patterns[i].matcher(text).matches())
				{
					found = i;
					break;
				}
			}
			// -1 is cached too, so texts no rule matches are also answered from the cache. A full
			// cache is never emptied; new texts are then matched again on every lookup.
			if (cache.size() < MAX_CACHED)
				cache.put(text, found);
			return found;
		}
	}
}
