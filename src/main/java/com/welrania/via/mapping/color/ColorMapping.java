package com.welrania.via.mapping.color;

/**
 * Maps the values of an attribute to colors (ARGB ints): {@link NumericColorMapping} for numeric
 * attributes, {@link DiscreteColorMapping} for texts.
 */
public interface ColorMapping
{
	/** The number of entries (rules or class boundaries). */
	public int size();
}
