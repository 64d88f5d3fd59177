/*
 * Enumerates string values per object with a time, for one object or for all.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;

public interface DiscreteValueEnumerator2
{
	void listValues(Id id, DiscreteValueListener2 listener);

	void listValues(DiscreteValueListener2 listener);
}
