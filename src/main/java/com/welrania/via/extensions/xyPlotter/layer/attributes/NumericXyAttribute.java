/*
 * Numeric XY attribute that can also read its double value straight from one data point.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;

public interface NumericXyAttribute extends XyAttribute, NumericAttribute {
	double getValue(XyDataPoint pt);
}
