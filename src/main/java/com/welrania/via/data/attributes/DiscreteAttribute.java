/*
 * Attribute with a string value per object and time, plus default color and float mappings.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public interface DiscreteAttribute extends Attribute, DiscreteValueEnumerator
{
	String getValue(Id id, float time);

	DiscreteColorMapping getDefaultColorRules();

	DiscreteFloatMapping getDefaultFloatMapping();
}
