/*
 * Gets a string value and its duration; the implementations shown stop enumerating on false.
 */
package com.welrania.via.data.attributes;

public interface DiscreteValueListener
{
	boolean addValue(String value, double duration);
}
