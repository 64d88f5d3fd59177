/*
 * A discrete attribute whose text value can also be read straight from a shape at a given time.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.extensions.shapeFile.data.Shape;

public interface DiscreteShapeAttribute extends ShapeAttribute, DiscreteAttribute {
	
	String getValue(final Shape shape, final float time);

}
