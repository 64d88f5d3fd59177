package com.welrania.via.layers;

import com.welrania.via.io.config.Group;

/**
 * A layer whose display settings can be stored as a named style and applied again, to itself or
 * to another layer of the same class.
 */
public interface StylesLayer {

	/**
	 * Writes the current display settings into the given group.
	 */
	public void saveStyle(Group style);

	/**
	 * Applies the display settings stored in the given group; settings missing from the group keep
	 * their current values.
	 */
	public void loadStyle(Group style);

	/**
	 * Returns the manager of the styles stored in the document for this layer's class.
	 */
	public StylesManager getStylesManager();

}
