package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.io.config.Group;

/**
 * Loads and stores settings to the user configuration.
 *
 */
public interface SetupDialogGroup {

	/**
	 * Reads settings from the group; missing keys generally keep their current values.
	 */
	public void loadStyle(Group style);

	/**
	 * Writes the current settings into the given group.
	 */
	public void saveStyle(Group style);
}
