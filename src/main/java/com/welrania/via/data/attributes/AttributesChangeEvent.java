/*
 * Immutable notice carrying whether an attribute was added to or removed from an
 * AttributesManager, and which attribute.
 */
package com.welrania.via.data.attributes;

public class AttributesChangeEvent
{
	public static enum ChangeType
	{
		ADD, REMOVE
	}

	public final ChangeType changeType;
	public final Attribute attribute;

	public AttributesChangeEvent(ChangeType changeType, Attribute attribute)
	{
		this.changeType = changeType;
		this.attribute = attribute;
	}
}
