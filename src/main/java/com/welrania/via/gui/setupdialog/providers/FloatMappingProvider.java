package com.welrania.via.gui.setupdialog.providers;

import com.welrania.via.mapping.floatnumber.FloatMapping;

/**
 * Gives the float mapping (width, size, transparency, rotation) used for an attribute.
 */
public interface FloatMappingProvider
{
	/**
	 * @return the mapping for the attribute with the given name, or null when there is none
	 */
	public FloatMapping getFloatMappingForAttribute(String attributeName);
}
