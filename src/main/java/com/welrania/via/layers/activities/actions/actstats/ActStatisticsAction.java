/*
 * Opens the activity statistics window: on each action it takes the scenario from the model's data
 * manager, builds a new ActStatisticsChart from it and shows it in a ChartInfoWindow.
 */
package com.welrania.via.layers.activities.actions.actstats;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActStatisticsAction extends AbstractAction {
	
	private final ViaModel model;

	public ActStatisticsAction(final ViaModel model) {
		super("Activity Statistics…");
		this.model = model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ScenarioDataset scenarioDataset = model.getDataManager().getDataSet(ScenarioDataset.class);
		Scenario scenario = scenarioDataset.getScenario();
		ActStatisticsChart chart = new ActStatisticsChart(scenario);
		// No owner window is passed, so the window stands on its own, and each action opens a
		// fresh one.
		ChartInfoWindow infoWindow = new ChartInfoWindow(null, "Activity Statistics", chart, model);
		infoWindow.setVisible(true);
	}

}
