package com.welrania.via.queries.facilityCharts.departure;

import com.welrania.via.gui.chartInfoWindow.ChartAndDataPanel;
import com.welrania.via.queries.facilityCharts.TimeBinChartPanel;

/**
 * The panel of FacilityDepartures: its chart and data with the time bin size chooser.
 */
class FacilityDeparturesPanel extends TimeBinChartPanel {

	private static final long serialVersionUID = 1L;

	FacilityDeparturesPanel(ChartAndDataPanel chartAndDataPanel, FacilityDepartures analysis) {
		// The chooser's new bin size goes to the analysis, which redraws its last selection with
		// it.
		super(chartAndDataPanel, analysis::setTimeBinSize);
	}
}
