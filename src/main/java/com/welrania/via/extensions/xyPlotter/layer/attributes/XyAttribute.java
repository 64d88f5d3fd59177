/*
 * Base type for XY layer attributes, redeclaring getName from Attribute.
 */
package com.welrania.via.extensions.xyPlotter.layer.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface XyAttribute extends Attribute {
	@Override
	String getName();
}
