package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.io.config.Group;

/**
 * Provides means of saving/loading settings for a single attribute.
 *
 */
public class AttributeGroup implements SetupDialogGroup {

	public String attributeName = null;

	@Override
	public void loadStyle(Group style) {
		// Keeps the current name when the parameter is absent, so a missing entry does not reset
		// it to null.
		attributeName = style.getParamValue("attributeName", attributeName);
	}

	@Override
	public void saveStyle(Group style) {
		style.addParam("attributeName", attributeName);
	}

}
