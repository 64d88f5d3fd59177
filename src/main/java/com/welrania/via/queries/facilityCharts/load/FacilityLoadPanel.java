package com.welrania.via.queries.facilityCharts.load;

import com.welrania.via.gui.chartInfoWindow.ChartAndDataPanel;
import com.welrania.via.queries.facilityCharts.TimeBinChartPanel;

/**
 * The panel of FacilityLoad: its chart and data with the time bin size chooser.
 */
class FacilityLoadPanel extends TimeBinChartPanel {

	private static final long serialVersionUID = 1L;

	FacilityLoadPanel(ChartAndDataPanel chartAndDataPanel, FacilityLoad analysis) {
		// The chooser's new bin size goes to the analysis, which redraws its last selection.
		super(chartAndDataPanel, analysis::setTimeBinSize);
	}
}
