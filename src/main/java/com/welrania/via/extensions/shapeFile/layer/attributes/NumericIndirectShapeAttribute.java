/*
 * A numeric shape attribute that looks up its values through another NumericAttribute. It reads a
 * named id column from each shape, turns that value into an Id and passes it, with the time, to
 * the wrapped attribute. Listing, the default mappings, the name, new-data checks and removal are
 * passed straight through, and the wrapped attribute's UUID becomes this attribute's UUID.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class NumericIndirectShapeAttribute extends AbstractAttribute implements NumericShapeAttribute {
	
	private final String idAttribute;
	private final NumericAttribute delegate;

	public NumericIndirectShapeAttribute(AttributeFactory factory, String idAttribute, NumericAttribute delegate) {
		super(factory, delegate.getUUID());
		this.idAttribute = idAttribute;
		this.delegate = delegate;
	}
	
	public String getIdAttribute() {
		return idAttribute;
	}

	public NumericAttribute getDelegate() {
		return delegate;
	}

	@Override
	public void listValues(NumericValueListener listener) {
		delegate.listValues(listener);
	}

	@Override
	public double getValue(Id id, float time) {
		return 0;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		return delegate.getDefaultFloatMapping();
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		return delegate.getDefaultColorRamp();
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
	public double getValue(Shape shape, float time) {
		Object idAttr = shape.getAttribute(idAttribute);
		if (idAttr == null) {
			// A shape without an id value cannot be matched; like an id the delegate does not
			// know, it has no value.
			return Double.NaN;
		}
		Id lookupId;
		// The id text must match what IndirectAttributeFactory saved. Integer and Long print as
		// they are, other whole numbers lose their fraction (3.0 gives "3"), fractional numbers go
		// through Double.toString, and any other object uses its toString.
		if (idAttr instanceof Integer || idAttr instanceof Long) {
			lookupId = Id.create(idAttr.toString());
		} else if (idAttr instanceof Number) {
			double d = ((Number)idAttr).doubleValue();
			// NaN and values outside the range of long fail the equality check and keep their
			// double text; for example, NaN gives "NaN".
			long l = (long)d;
			if (l == d) {
				lookupId = Id.create(Long.toString(l));
			} else {
				lookupId = Id.create(Double.toString(d));
			}
		} else {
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
