/*
 * Settings panel with two checkboxes, both checked initially, that control whether the
 * vehicle-load chart shows its legend and stop ids; toggling either reruns the inherited
 * updateChart callback.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import javax.swing.JCheckBox;

public class AbstractVehicleLoadChartSettings extends TransitRouteAnalysisSettings {

	private static final long serialVersionUID = 1L;
	private final JCheckBox chckbxShowLegend = new JCheckBox("Show Legend", true);
	private final JCheckBox chckbxShowIds;

	public AbstractVehicleLoadChartSettings() {
		chckbxShowLegend.setOpaque(false);
		chckbxShowIds = new JCheckBox("Show Stop Ids", true);
		chckbxShowIds.setOpaque(false);
		add(chckbxShowLegend);
		add(chckbxShowIds);
		setupComponents();
	}

	public boolean showLegend() {
		return chckbxShowLegend.isSelected();
	}

	public boolean showStopIds() {
		return chckbxShowIds.isSelected();
	}

	/**
	 * Listeners are attached after both boxes exist, so each toggle redraws the chart with the new
	 * choice.
	 */
	private void setupComponents() {
		chckbxShowLegend.addActionListener(e -> updateChart.run());
		chckbxShowIds.addActionListener(e -> updateChart.run());
	}
}
