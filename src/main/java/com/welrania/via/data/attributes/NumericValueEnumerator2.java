/*
 * Enumerates numeric values per object with a time, for one object or for all.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;

public interface NumericValueEnumerator2
{
	void listValues(Id id, NumericValueListener2 listener);

	void listValues(NumericValueListener2 listener);

}
