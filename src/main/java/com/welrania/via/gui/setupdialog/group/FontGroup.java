/*
 * Loads and saves a font name and size in a config Group, where an empty stored name reads back as
 * null.
 */
package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.io.config.Group;

/**
 * Provides means of saving/loading settings for font selecting.
 *
 */
public class FontGroup implements SetupDialogGroup {

	public String fontName;
	public float fontSize;

	@Override
	public void loadStyle(Group style) {
		// The "attributeName" value is only a fallback, since a stored "fontName" param overrides
		// it.
		fontName = style.getParamValue("attributeName", fontName);

		fontName = style.getParamValue("fontName", fontName);
		if (fontName != null && fontName.isEmpty()) {
			fontName = null;
		}
		fontSize = style.getFloatParamValue("fontSize", fontSize);
	}

	@Override
	public void saveStyle(Group style) {
		style.addParam("fontSize", Float.toString(fontSize));
		style.addParam("fontName", fontName);
	}

}
