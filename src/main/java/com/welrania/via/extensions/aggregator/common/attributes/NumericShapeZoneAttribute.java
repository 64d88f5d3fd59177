/*
 * Reads a number for each shape-based zone from the shape's attribute array through
 * DoubleUtils.asDouble; other zones and missing cells give NaN. Because getValue is overridden,
 * values stored through setValues are not used.
 */
package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.shapes.ShapeZone;

/**
 * A numeric column of the shape file whose shapes are the zones; other zones have no value (NaN).
 */
public class NumericShapeZoneAttribute extends NumericAggregationZoneAttribute {
	private final int columnIndex;

	public NumericShapeZoneAttribute(AttributeFactory factory, String uuid, String columnName, int columnIndex, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid, columnName, layer);
		// The array position is 2n+1 of the column number, so column 2 reads element 5.
		this.columnIndex = 2 * columnIndex + 1;
	}

	@Override
	public double getValue(AggregationZone zone, float time) {
		if (!(zone instanceof ShapeZone)) {
			return Double.NaN;
		}
		Object[] values = ((ShapeZone) zone).getShape().getAttributes();
		// A null array, an out-of-range position or a null cell each give NaN, which the inherited
		// range computation skips.
		if (values == null || columnIndex >= values.length || values[columnIndex] == null) {
			return Double.NaN;
		}
		return DoubleUtils.asDouble(values[columnIndex]);
	}

	@Override
	public boolean isRemovable() {
		return false;
	}
}
