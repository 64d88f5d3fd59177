package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.data.attributes.Attribute;

/**
 * Looks up attributes by their name.
 *
 */
public interface AttributeProviderByName {

	/**
	 * Returns null when no attribute has that name; callers in this package treat null as "not
	 * available".
	 */
	public Attribute getAttributeByName(String name);

}
