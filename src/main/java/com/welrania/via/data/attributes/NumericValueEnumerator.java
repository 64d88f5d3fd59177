/*
 * Pushes numeric values with their durations to a NumericValueListener.
 */
package com.welrania.via.data.attributes;

public interface NumericValueEnumerator
{
	void listValues(NumericValueListener listener);

}
