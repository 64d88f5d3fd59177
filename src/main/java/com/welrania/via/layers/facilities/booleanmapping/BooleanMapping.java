package com.welrania.via.layers.facilities.booleanmapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A container class for a potential set of rules for determining a boolean
 * value from a (nullable) string parameter. The value will be determined based
 * on wildcard matching patterns: if the string matches a rule of the form
 * 'prefix_*' then the value for that rule will be returned. Rules will be
 * checked in order, and true will be returned by default.
 */
public class BooleanMapping
{

    /**
     * Re-adding an existing rule keeps its original position in the order and only updates its
     * value; the cache is cleared because any cached result may now differ.
     */
    public void addMapping(final String rule, final boolean value)
    {
        mappings.put(rule, value);
        cache.clear();
    }

    public void removeAllMappings()
    {
        mappings.clear();
        cache.clear();
    }

    public int size()
    {
        return mappings.size();
    }

    /** Gets the rules for this mapping as a list (in order of priority). */
    public List<Entry> getMappings()
    {
        final ArrayList<Entry> rules = new ArrayList<>(mappings.size());
        for (final Map.Entry<String, Boolean> e : mappings.entrySet())
        {
            rules.add(new Entry(e.getKey(), e.getValue()));
        }

        return rules;
    }

    public static class Entry
    {
        public Entry(final String key, final boolean value)
        {
            this.key = key;
            this.value = value;
        }
        public final String key;
        public final boolean value;
    }

    /**
     * Get a value for the given string using the set of rules in this object.
     *
     * @param       text        may be null.
     *
     * @return      The value, extracted from the first rule to match the text.
     *              true is returned if no rules are in place or no rules match.
     */
    public boolean getValue(final String text)
    {
        // A null text is looked up as the empty string, so null and "" always share one cached
        // result.
        final String key = (text == null) ? stringForNullValues : text;

        // Only matched results are cached; a text that matches no rule is rechecked against every
        // rule on each call.
        final Boolean b = cache.get(key);
        if (b != null)
        {
            return b;
        }

        for (final Map.Entry<String, Boolean> e : mappings.entrySet())
        {
            // Only '*' is translated; other regex metacharacters in a rule (such as '.', '+' or
            // '(') keep their regex meaning, and String.matches must match the whole text, so
            // "bus_*" matches "bus_x" but not "city_bus_x".
            final String regex = e.getKey().replace("*", ".*");
            if (key.matches(regex))
            {
                cache.put(key, e.getValue());
                return e.getValue();
            }
        }

        // Return true by default when there are no rules, or no rule matches.
        return true;
    }

    /**
     * Copy all the values from one mapping into another, overwriting those in
     * the destination without merging.
     *
     * @param src       The non-null source mapping.
     *
     * @param dest      The non-null destination mapping.
     */
    public static void copy(final BooleanMapping src, final BooleanMapping dest)
    {
        // Clearing first makes the destination an exact copy, in the source's order, rather than a
        // merge.
        dest.removeAllMappings();
        for (final Map.Entry<String, Boolean> e : src.mappings.entrySet())
        {
            dest.addMapping(e.getKey(), e.getValue());
        }
    }


    //
    // Private state.
    //

    private final Map<String, Boolean> mappings = new LinkedHashMap<>();
    /**
     * Keyed by the looked-up text, not by rule; only valid while mappings is unchanged, which is
     * why every mutator clears it.
     */
    private final HashMap<String, Boolean> cache = new HashMap<>();
    private static final String stringForNullValues = "";
}
