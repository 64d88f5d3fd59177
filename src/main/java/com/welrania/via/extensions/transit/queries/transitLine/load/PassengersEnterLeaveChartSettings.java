/*
 * Settings panel for the passengers enter/leave chart with a single "Show Stop Ids" checkbox,
 * checked initially.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import javax.swing.JCheckBox;

public class PassengersEnterLeaveChartSettings extends TransitRouteAnalysisSettings {

	private static final long serialVersionUID = 1L;
	private final JCheckBox chckbxShowIds = new JCheckBox("Show Stop Ids", true);

	public PassengersEnterLeaveChartSettings() {
		chckbxShowIds.setOpaque(false);
		add(chckbxShowIds);
		setupComponents();
	}

	public boolean showStopIds() {
		return chckbxShowIds.isSelected();
	}

	private void setupComponents() {
		// Each toggle reruns the inherited updateChart callback so the chart redraws with or
		// without ids.
		chckbxShowIds.addActionListener(e -> updateChart.run());
	}
}
