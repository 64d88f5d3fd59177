package com.welrania.via.queries.facilityCharts.arrival;

import com.welrania.via.gui.chartInfoWindow.ChartAndDataPanel;
import com.welrania.via.queries.facilityCharts.TimeBinChartPanel;

/**
 * The panel of FacilityArrivals: its chart and data with the time bin size chooser.
 */
class FacilityArrivalsPanel extends TimeBinChartPanel {

	private static final long serialVersionUID = 1L;

	FacilityArrivalsPanel(ChartAndDataPanel chartAndDataPanel, FacilityArrivals analysis) {
		// The chooser's new bin size goes to the analysis, which redraws its last selection with
		// it.
		super(chartAndDataPanel, analysis::setTimeBinSize);
	}
}
