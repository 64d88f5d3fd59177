package com.welrania.via.layers.vehicles.tripStats;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** 
 * Displays charts of leg statistics, such as the number of legs that
 * depart or arrive in given time bins. 
 */
public class TripStatisticsAction extends AbstractAction {
	private final ViaModel model;

	public TripStatisticsAction(ViaModel model) {
		super("Leg Statistics\u2026");
		this.model = model;
	}

	/** Gathers the needed data and displays graphics. Recheck each time in case DataSets change. */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Get the scenario from the data source:
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		// A new chart and Data are built on every action, so the counts reflect the scenario
		// loaded at that moment.
		TripStatisticsChart chart = new TripStatisticsChart(agents);
		// The window gets no owner frame and shows the chart, its data table and its settings
		// panel.
		ChartInfoWindow infoWindow = new ChartInfoWindow(null, "Trip Statistics", chart, model);
		infoWindow.setVisible(true);
	}
}
