/*
 * Discrete XY attribute that can also read its string value straight from one data point.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;

public interface DiscreteXyAttribute extends XyAttribute, DiscreteAttribute {
	String getValue(XyDataPoint pt);
}
