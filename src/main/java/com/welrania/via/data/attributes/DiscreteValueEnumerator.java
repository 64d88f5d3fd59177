/*
 * Pushes values with their durations to a DiscreteValueListener.
 */
package com.welrania.via.data.attributes;

public interface DiscreteValueEnumerator
{
	void listValues(DiscreteValueListener listener);
}
