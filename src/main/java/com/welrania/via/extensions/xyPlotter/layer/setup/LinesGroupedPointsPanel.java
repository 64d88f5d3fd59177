/*
 * Setup page for the grouped-points line option; it has no controls and only supplies its title.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import com.welrania.via.gui.setupdialog.VariantPanel;

public class LinesGroupedPointsPanel extends VariantPanel {

	public LinesGroupedPointsPanel() {
		
	}

	@Override
	public String getTitle() {
		return "Line along Grouped Points";
	}
}
