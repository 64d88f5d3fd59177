/*
 * Reads a text value for each shape-based zone from the shape's attribute array, and returns null
 * for other zones and for missing cells.
 */
package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.shapes.ShapeZone;

/**
 * A textual column of the shape file whose shapes are the zones; other zones have no value.
 */
public class DiscreteShapeZoneAttribute extends DiscreteAggregationZoneAttribute {
	private final int columnIndex;

	public DiscreteShapeZoneAttribute(AttributeFactory factory, String uuid, String columnName, int columnIndex, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid, columnName, layer);
		// The column number becomes an array position as 2n+1, so column 0 reads element 1 and
		// column 3 reads element 7.
		this.columnIndex = 2 * columnIndex + 1;
	}

	@Override
	public String getValue(AggregationZone zone, float time) {
		if (!(zone instanceof ShapeZone)) {
			return null;
		}
		Object[] values = ((ShapeZone) zone).getShape().getAttributes();
		// A null array, a position past its end or a null cell each give null instead of an
		// exception.
		if (values == null || columnIndex >= values.length || values[columnIndex] == null) {
			return null;
		}
		return values[columnIndex].toString();
	}

	@Override
	public boolean isRemovable() {
		return false;
	}
}
