/*
 * A numeric attribute read directly from one named column of a shape layer's shapes, with each
 * value converted by DoubleUtils.asDouble. The time argument is ignored, hasNewData is always
 * false, and the attribute cannot be removed.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;

public class NumericShapeAttributeImpl extends AbstractAttribute implements NumericShapeAttribute {

	private final ShapeFileLayer layer;
	private final String attributeName;
	
	public NumericShapeAttributeImpl(final AttributeFactory factory, final String uuid, final ShapeFileLayer layer, final String attributeName) {
		super(factory, uuid);
		this.layer = layer;
		this.attributeName = attributeName;
	}

	@Override
	public void listValues(final NumericValueListener listener) {
		// Reports each shape's value with weight 1.0 and stops once the listener returns false.
		// Unlike getValue, a missing value here is passed to asDouble rather than becoming NaN.
		for (final Shape shp : layer.getShapes().getAllShapes()) {
			final Object o = shp.getAttribute(this.attributeName);
			if (!listener.addValue(DoubleUtils.asDouble(o), 1.0)) {
				return;
			}
		}
	}

	@Override
	public double getValue(final Id id, final float time) {
		return 0;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		// The defaults tie 0.0 to 1.0f and 10.0 to 3.0f, and in the colour ramp below tie 0.0 to
		// red and 10.0 to green. How values between or beyond these points are treated is left to
		// the mapping classes.
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0.0, 1.0f);
		mapping.addMapping(10.0, 3.0f);
		return mapping;
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping mapping = new NumericColorMapping();
		mapping.addColor(0.0, new Color(255, 0, 0).getRGB());
		mapping.addColor(10.0, new Color(0, 255, 0).getRGB());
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
	public double getValue(final Shape shape, final float time) {
		Object value = shape.getAttribute(attributeName);
		// A missing value becomes NaN so that it can be told apart from a real zero.
		if (value == null) {
			return Double.NaN;
		}
		return DoubleUtils.asDouble(value);
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
	}

}
