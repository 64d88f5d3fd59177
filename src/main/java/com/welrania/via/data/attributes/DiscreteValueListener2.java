/*
 * Like DiscreteValueListener, but also gets the object id and a time.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;

public interface DiscreteValueListener2
{
	boolean addValue(Id id, double time, double duration, String value);
}
