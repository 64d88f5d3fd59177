/*
 * Exposes one named column of an XY layer's point data as a numeric attribute, converting each raw
 * value to double through DoubleUtils. The column index is resolved once at construction from the
 * layer's display settings. Values are read only from points of the currently shown coordinate.
 * The Id-and-time lookup always returns 0.0, and hasNewData is always false.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;
import java.util.Iterator;

public class NumericXyAttributeImpl extends AbstractAttribute implements NumericXyAttribute {
	private final XyLayer layer;
	private final String attributeName;
	private final int attributeIdx;

	public NumericXyAttributeImpl(AttributeFactory factory, String uuid, XyLayer layer, String attributeName) {
		super(factory, uuid);
		this.layer = layer;
		this.attributeName = attributeName;
		this.attributeIdx = layer.getDisplaySettingsData().getAttributeIndex(this.attributeName);
	}

	public double getValue(Id id, float time) {
		return 0.0;
	}

	@Override
	public void remove() {
		;
	}

	public void listValues(NumericValueListener listener) {
		Iterator<XyDataPoint> iterator = layer.getDataset().allPoints(layer.getDisplaySettingsData().getShownCoordinate()).iterator();
		// Unlike the discrete version, null values are not skipped here. Every point's value goes
		// through DoubleUtils and is reported with weight 1.0, until the listener returns false.
		while (iterator.hasNext()) {
			XyDataPoint pt = iterator.next();
			Object o = pt.getAttribute(attributeIdx);
			// Converted through DoubleUtils here, as in the per-point getter below.
			double value = DoubleUtils.asDouble(o);
			if (!listener.addValue(value, 1.0))
				return;
		}
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		// The default size mapping has two anchors: 0.0 gives 1.0f and 10.0 gives 3.0f.
		mapping.addMapping(0.0, 1.0f);
		mapping.addMapping(10.0, 3.0f);
		return mapping;
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping mapping = new NumericColorMapping();
		// The colour ramp uses the same two anchor values as the size mapping: red at 0.0 and
		// green at 10.0.
		mapping.addColor(0.0, Color.RED.getRGB());
		mapping.addColor(10.0, Color.GREEN.getRGB());
		return mapping;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return attributeName;
	}

	@Override
	public double getValue(XyDataPoint pt) {
		// Converted through DoubleUtils so that any numeric column type, e.g. Integer, is accepted.
		return DoubleUtils.asDouble(pt.getAttribute(attributeIdx));
	}
}
