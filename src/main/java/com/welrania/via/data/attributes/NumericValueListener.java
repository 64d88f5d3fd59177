/*
 * Gets a numeric value and its duration; the boolean result is its answer to the enumerator.
 */
package com.welrania.via.data.attributes;

public interface NumericValueListener
{
	boolean addValue(double value, double duration);
}
