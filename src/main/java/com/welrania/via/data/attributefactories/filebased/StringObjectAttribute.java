/*
 * Presents one named attribute from an ObjectAttributes store as a discrete string attribute that
 * does not vary with time. Values are looked up by the object's id string and turned into text
 * with toString, and the time argument is ignored. remove deletes the attribute from the store
 * itself.
 */
package com.welrania.via.data.attributefactories.filebased;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class StringObjectAttribute extends AbstractAttribute implements DiscreteAttribute
{
	private final ObjectAttributes attributes;

	/**
	 * Starts equal to attributeName.
	 */
	private String name;
	private final String attributeName;

	public StringObjectAttribute(AttributeFactory factory, String uuid, ObjectAttributes attributes, String attributeName)
	{
		super(factory, uuid);
		this.attributes = attributes;
		name = attributeName;
		this.attributeName = attributeName;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean hasNewData(float newTime)
	{
		// Values do not depend on time, so moving the time never reports new data.
		return false;
	}

	@Override
	public String getValue(Id id, float time)
	{
		// The Id is used as a string key; an object without this attribute yields null.
		Object o = attributes.getAttribute(id.toString(), attributeName);
		if(o != null)
			return o.toString();
		return null;
	}

	@Override
	public void listValues(DiscreteValueListener listener)
	{
		for(String id : attributes.getObjectIds())
		{
			Object o = attributes.getAttribute(id, attributeName);
			if(o != null)
			{
				// Each present value counts with duration 1, so a listener that sums durations
				// gets occurrence counts; false stops the loop.
				if(!listener.addValue(o.toString(), 1))
					return;
			}
		}
	}

	ObjectAttributes getObjectAttributes()
	{
		return attributes;
	}

	String getAttributeName()
	{
		return attributeName;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules()
	{
		DiscreteColorMapping rules = new DiscreteColorMapping();
		rules.addMapping("*", 0xFFFF0000);
		return rules;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping()
	{
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1.0f);
		return mapping;
	}

	@Override
	public void remove()
	{
		// Deletes the attribute from every object in the store, which affects anything else
		// reading that store.
		attributes.removeAttributeFromAll(attributeName);
	}
}
