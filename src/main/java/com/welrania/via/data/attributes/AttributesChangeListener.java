/*
 * Callback an AttributesManager calls, on the changing thread, for each add or remove.
 */
package com.welrania.via.data.attributes;

public interface AttributesChangeListener
{
	void attributesChanged(AttributesChangeEvent event);

}
