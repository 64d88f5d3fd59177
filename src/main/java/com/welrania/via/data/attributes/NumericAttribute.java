/*
 * Attribute with a double value per object and time, plus a default color ramp and float mapping.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public interface NumericAttribute extends Attribute, NumericValueEnumerator
{
	double getValue(Id id, float time);

	NumericColorMapping getDefaultColorRamp();

	NumericFloatMapping getDefaultFloatMapping();
}
