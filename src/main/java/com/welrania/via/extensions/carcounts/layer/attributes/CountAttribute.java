/*
 * Marks attributes of count stations, each of which must supply a display name.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface CountAttribute extends Attribute {

	public String getName();

}
