/*
 * Attribute type for stop areas, redeclaring getName from Attribute.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface TransitAreaAttribute extends Attribute {

	@Override
	String getName();

}
