package com.welrania.via.layers.facilities;

import com.welrania.via.gui.setupdialog.VariantPanel;

/**
 * Setup variant for a user-defined activity type filter. It has no controls yet: choosing it only
 * sets the filter type to USERDEFINED.
 */
public class CustomActivityOptionsPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getTitle() {
		// getTitle is the only override, so the panel holds no settings of its own.
		return "custom activity types";
	}
}
