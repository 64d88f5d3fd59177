/*
 * Setup page with no controls that only supplies the no-lines title.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.via.gui.setupdialog.VariantPanel;

public class LinesNonePanel extends VariantPanel {

	public LinesNonePanel() {
		
	}

	@Override
	public String getTitle() {
		return "No Lines";
	}
}
