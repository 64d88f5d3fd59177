/*
 * A numeric attribute whose value can also be read directly from a shape at a given time.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.shapeFile.data.Shape;

public interface NumericShapeAttribute extends ShapeAttribute, NumericAttribute {
	
	double getValue(final Shape shape, final float time);

}
