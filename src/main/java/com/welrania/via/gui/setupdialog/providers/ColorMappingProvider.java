package com.welrania.via.gui.setupdialog.providers;

import com.welrania.via.mapping.color.ColorMapping;

/**
 * Gives the color mapping used for an attribute, so setup dialogs and layers share one mapping per
 * attribute.
 */
public interface ColorMappingProvider
{
	/**
	 * @return the mapping for the attribute with the given name, or null when there is none
	 */
	public ColorMapping getColorsForAttribute(String attributeName);
}
