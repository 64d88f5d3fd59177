/*
 * A marker for attributes that a ShapesAttributesManager stores without wrapping.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface ShapeAttribute extends Attribute {
	
}
