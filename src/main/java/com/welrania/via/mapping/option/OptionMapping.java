package com.welrania.via.mapping.option;

/**
 * Maps the values of an attribute to one of several {@link Option}s (a symbol, a chart, a label
 * position): {@link NumericOptionMapping} for numeric attributes, {@link DiscreteOptionMapping}
 * for texts.
 */
public interface OptionMapping<T>
{
	/** The number of entries (rules or class boundaries). */
	public int size();
}
