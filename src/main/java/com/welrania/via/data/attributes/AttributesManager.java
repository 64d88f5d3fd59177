/*
 * Registry that keeps attributes and listeners in copy-on-write lists, so lookups and
 * notifications iterate over a snapshot while other threads add or remove. Subclasses decide in
 * addAttribute whether to accept an attribute and then call add, which appends it and notifies
 * listeners with ADD. removeAttribute sends REMOVE even when the attribute was not registered.
 */
package com.welrania.via.data.attributes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry and manager of attributes.
 */
public abstract class AttributesManager<A extends Attribute>
{
	private final List<AttributesChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private final List<A> attributes = new CopyOnWriteArrayList<>();

	public void addAttributesChangeListener(AttributesChangeListener listener)
	{
		changeListeners.add(listener);
	}

	public void removeAttributesChangeListener(AttributesChangeListener listener)
	{
		changeListeners.remove(listener);
	}

	public List<? extends A> getAttributes()
	{
		// Returns the backing list itself, so callers see later additions and removals.
		return attributes;
	}

	public abstract void addAttribute(Attribute attribute);

	protected void add(A attribute)
	{
		attributes.add(attribute);
		informChangeListeners(new AttributesChangeEvent(AttributesChangeEvent.ChangeType.ADD, attribute));
	}

	public void removeAttribute(A attribute)
	{
		attributes.remove(attribute);
		informChangeListeners(new AttributesChangeEvent(AttributesChangeEvent.ChangeType.REMOVE, attribute));
	}

	/**
	 * Returns the first match in insertion order, or null; names are not checked for uniqueness.
	 */
	public A getAttributeByName(String name)
	{
		for(A attribute : attributes)
		{
			if(attribute.getName().equals(name))
				return attribute;
		}
		return null;
	}

	public A getAttributeByUUID(String uuid)
	{
		for(A attribute : attributes)
		{
			if(attribute.getUUID().equals(uuid))
				return attribute;
		}
		return null;
	}

	private void informChangeListeners(AttributesChangeEvent event)
	{
		// Listeners run synchronously in registration order, so a slow listener delays add and
		// removeAttribute.
		for(AttributesChangeListener listener : changeListeners)
			listener.attributesChanged(event);
	}
}
