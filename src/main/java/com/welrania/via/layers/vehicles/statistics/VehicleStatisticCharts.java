/*
 * Owns the vehicle statistics window and keeps one analysis selected at a time. The settings panel
 * registers the analyses and calls back here. A filter change refreshes the shared Data before the
 * selected analysis recomputes. A range change is stored, so an analysis selected later is updated
 * with that same range.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.via.ViaModel;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.LongTextDialog;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import org.jfree.chart.JFreeChart;

public class VehicleStatisticCharts {
	private final ChartInfoWindow window;
	private VehicleStatisticAnalysis selectedAnalysis = null;
	private final SettingsPanel settingsPanel;
	private final Data data;

	/**
	 * Both stay NaN until updateRange is first called, so an analysis selected before then is
	 * updated with NaN bounds.
	 */
	private double currentRangeStartTime = Double.NaN;
	private double currentRangeEndTime = Double.NaN;

	public VehicleStatisticCharts(ViaModel model, Scenario scenario) {
		this.window = new ChartInfoWindow(model);
		this.window.setTitle("Vehicle statistics");

		this.settingsPanel = new SettingsPanel(this, model);
		this.window.setGlobalSettings(settingsPanel);

		this.data = new Data(scenario);

		// Add the "vehicles en route" and "vehicle load" analyses
		addAnalysis(new VehiclesEnRouteChart(data));
		addAnalysis(new VehicleLoadChart(data));

		// Called only after both analyses have been added to the settings panel.
		settingsPanel.triggerUpdate();
	}

	public void addAnalysis(VehicleStatisticAnalysis analysis) {
		settingsPanel.addAnalysis(analysis);
	}

	public void showAnalysis(Class<? extends VehicleStatisticAnalysis> analysisClass) {
		settingsPanel.showAnalysis(analysisClass);

		// The occupancy warning comes after the panel switches, and only for the load chart when
		// Data reports no load data.
		if (analysisClass == VehicleLoadChart.class && !data.hasVehicleLoadData()) {
			new LongTextDialog("Vehicle Load Analysis").display(
				"This analysis requires the Vehicle Occupancy attribute.",
				"Please add the Vehicle Occupancy as a vehicle attribute for this analysis to work."
			);
		}
	}

	void updateFilter(IdSet idSet, boolean exclude) {
		// Data is refiltered first so the selected analysis recomputes from the new vehicle set.
		data.update(idSet, exclude);
		updateAnalysis();
	}

	void updateRange(double startTime, double endTime) {
		currentRangeStartTime = startTime;
		currentRangeEndTime = endTime;

		updateAnalysis();
	}

	private void updateAnalysis() {
		if (selectedAnalysis != null) {
			selectedAnalysis.update(currentRangeStartTime, currentRangeEndTime);
		}
	}

	/**
	 * The analysis recomputes before its chart and table are read, so the window gets current
	 * results; null only clears the selection.
	 */
	void setSelectedAnalysis(VehicleStatisticAnalysis analysis) {
		this.selectedAnalysis = analysis;
		if (analysis != null) {
			analysis.update(currentRangeStartTime, currentRangeEndTime);

			// Display the chart in the window
			JFreeChart chart = analysis.getChart();
			// An analysis supplies a JFreeChart or, when that is null, an SChart.
			if (chart != null) {
				window.setChart(analysis.getChart(), analysis.getChartSettings());
			} else {
				window.setChart(analysis.getSChart(), analysis.getChartSettings());
			}
			window.setTable(analysis.getDataTable(), analysis.getTableSettings());

			if (analysis instanceof VehicleLoadChart && !data.hasVehicleLoadData()) {
				new LongTextDialog("Vehicle Load Analysis").display(
					"This analysis requires the Vehicle Occupancy attribute.",
					"Please add the Vehicle Occupancy as a vehicle attribute for this analysis to work."
				);
			}
		}
	}

	public void setVisible(boolean visible) {
		window.setVisible(visible);
	}
}
