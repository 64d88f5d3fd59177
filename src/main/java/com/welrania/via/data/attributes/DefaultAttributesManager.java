/*
 * Manager that accepts every attribute by passing it straight to add.
 */
package com.welrania.via.data.attributes;

public class DefaultAttributesManager extends AttributesManager<Attribute>
{
	@Override
	public void addAttribute(Attribute attribute)
	{
		add(attribute);
	}
}
