/*
 * A discrete attribute read directly from one named column of a shape layer's shapes. The values
 * do not depend on time: the time argument is ignored, hasNewData is always false, and the
 * attribute cannot be removed.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;

public class DiscreteShapeAttributeImpl extends AbstractAttribute implements DiscreteShapeAttribute {

	private final ShapeFileLayer layer;
	private final String attributeName;
	
	public DiscreteShapeAttributeImpl(final AttributeFactory factory, final String uuid, final ShapeFileLayer layer, final String attributeName) {
		super(factory, uuid);
		this.layer = layer;
		this.attributeName = attributeName;
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		// Reports each shape's value with weight 1.0 and stops early once the listener returns
		// false. A missing value is reported as null.
		for (final Shape shp : layer.getShapes().getAllShapes()) {
			final Object o = shp.getAttribute(this.attributeName);
			if (!listener.addValue(o == null ? null : o.toString(), 1.0)) {
				return;
			}
		}
	}

	@Override
	public String getValue(final Id id, final float time) {
		return null;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		// Both default mappings use the single key "*", which maps to 1.0f here and to opaque red
		// in the colour rules.
		mapping.addMapping("*", 1.0f);
		return mapping;
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		mapping.addMapping("*", new Color(255, 0, 0).getRGB());
		return mapping;
	}

	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public String getValue(final Shape shape, final float time) {
		Object value = shape.getAttribute(attributeName);
		// Unlike listValues, a missing value comes back here as an empty string, not null.
		return value == null ? "" : value.toString();
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
	}

}
