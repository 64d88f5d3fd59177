package com.welrania.via.mapping.floatnumber;

/**
 * Maps the values of an attribute to a float (a width, size, transparency or rotation):
 * {@link NumericFloatMapping} for numeric attributes, {@link DiscreteFloatMapping} for texts.
 */
public interface FloatMapping
{
	/** The number of entries (rules or class boundaries). */
	public int size();
}
