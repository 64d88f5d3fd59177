/*
 * Adds no components and overrides only the title, giving an empty panel titled No Color.
 */
package com.welrania.via.gui.setupdialog.panels.color;

import com.welrania.via.gui.setupdialog.VariantPanel;

public class NoColorVariant extends VariantPanel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getTitle() {
		return "No Color";
	}
}
