/*
 * Holds the factory and identifier, both fixed at construction, so subclasses implement only the
 * data-specific Attribute methods.
 */
package com.welrania.via.data.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;

public abstract class AbstractAttribute implements Attribute
{
	private final AttributeFactory factory;
	private final String uuid;

	public AbstractAttribute(AttributeFactory factory, String uuid)
	{
		this.factory = factory;
		this.uuid = uuid;
	}

	@Override
	public String getUUID()
	{
		return uuid;
	}

	@Override
	public AttributeFactory getFactory()
	{
		return factory;
	}
}
