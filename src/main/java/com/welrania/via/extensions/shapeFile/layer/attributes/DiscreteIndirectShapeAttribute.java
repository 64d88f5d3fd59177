/*
 * A discrete shape attribute that keeps no values of its own. It reads a named id column from each
 * shape, turns that value into an Id and asks a wrapped DiscreteAttribute for the text value at
 * that id and time. Value listing, the default mappings, the name, new-data checks and removal are
 * all passed straight to the wrapped attribute, whose UUID also becomes this attribute's UUID.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class DiscreteIndirectShapeAttribute extends AbstractAttribute implements DiscreteShapeAttribute {

	private final String idAttribute;
	private final DiscreteAttribute delegate;

	public DiscreteIndirectShapeAttribute(AttributeFactory factory, String idAttribute, DiscreteAttribute delegate) {
		super(factory, delegate.getUUID());
		this.idAttribute = idAttribute;
		this.delegate = delegate;
	}

	public DiscreteAttribute getDelegate() {
		return delegate;
	}

	public String getIdAttribute() {
		return idAttribute;
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		delegate.listValues(listener);
	}

	@Override
	public String getValue(Id id, float time) {
		return null;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		return delegate.getDefaultFloatMapping();
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		return delegate.getDefaultColorRules();
	}

	@Override
	public boolean hasNewData(float newTime) {
		return delegate.hasNewData(newTime);
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public String getValue(Shape shape, float time) {
		// The id text must match the text IndirectAttributeFactory.lookupId writes when saving.
		// Integer and Long print as they are, and other numbers drop a zero fraction; for example,
		// 42.0 gives "42" while 42.5 gives "42.5".
		Object idAttr = shape.getAttribute(idAttribute);
		Id lookupId;
		if (idAttr instanceof Integer || idAttr instanceof Long) {
			lookupId = Id.create(idAttr.toString());
		} else if (idAttr instanceof Number) {
			double d = ((Number)idAttr).doubleValue();
			long l = (long)d;
			if (l == d) {
				lookupId = Id.create(Long.toString(l));
			} else {
				lookupId = Id.create(Double.toString(d));
			}
		} else if (idAttr == null) {
			// A shape missing the id attribute has no value.
			return null;
		} else {
			// Strings and any other non-numeric values are looked up by their text as is.
			lookupId = Id.create(idAttr.toString());
		}
		return delegate.getValue(lookupId, time);
	}

	@Override
	public boolean isRemovable() {
		return delegate.isRemovable();
	}

	@Override
	public void remove() {
		delegate.remove();
	}

}
