/*
 * Exposes one named column of an XY layer's point data as a discrete attribute whose values are
 * the column's strings. The column index is looked up once, from the layer's display settings, and
 * reused for every point. Values come only from points of the currently shown coordinate. The
 * Id-and-time lookup returns null, and hasNewData is always false.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;
import java.util.Iterator;

public class DiscreteXyAttributeImpl extends AbstractAttribute implements DiscreteXyAttribute {
	private final XyLayer layer;
	private final String attributeName;
	private final int attributeIdx;

	public DiscreteXyAttributeImpl(AttributeFactory factory, String uuid, XyLayer layer, String attributeName) {
		super(factory, uuid);
		this.layer = layer;
		this.attributeName = attributeName;
		// The index is final and resolved only here, so later changes to the display settings do
		// not move it.
		this.attributeIdx = layer.getDisplaySettingsData().getAttributeIndex(this.attributeName);
	}

	public String getValue(Id id, float time) {
		return null;
	}

	@Override
	public void remove() {
		;
	}

	public void listValues(DiscreteValueListener listener) {
		// Each non-null value is reported with weight 1.0, so a value found on three points is
		// added three times. Listing stops as soon as the listener returns false.
		Iterator<XyDataPoint> iterator = layer.getDataset().allPoints(layer.getDisplaySettingsData().getShownCoordinate()).iterator();
		while (iterator.hasNext()) {
			XyDataPoint pt = iterator.next();
			Object o = pt.getAttribute(attributeIdx);
			// A point without a value in this column is skipped.
			if (o == null)
				continue;
			String value = o.toString();
			if (!listener.addValue(value, 1.0))
				return;
		}
	}

	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		// Each default mapping holds a single entry keyed "*": 1.0f here, and red for the colour
		// rules below.
		mapping.addMapping("*", 1.0f);
		return mapping;
	}

	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping mapping = new DiscreteColorMapping();
		mapping.addMapping("*", Color.RED.getRGB());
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
	public String getValue(XyDataPoint pt) {
		// A point without a value in this column gives null, which the mappings look up as "".
		Object o = pt.getAttribute(attributeIdx);
		return o == null ? null : o.toString();
	}
}
