/*
 * Shared time-range control for the node-flow window. A slider spanning one day in seconds drives
 * both the chart and the table, and each slider change goes through a SingleThreadUpdater that
 * applies the slider's low and high values to both. Until the slider first moves, the chart and
 * table keep the ranges they were built with.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.TimeRangeSlider;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;

class NodeFlowSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int TIMESTEPS_PER_HOUR = 12;
	private static final int TIME_RESOLUTION = 300;

	private final NodeFlowSChart chart;
	private final NodeFlowTable table;
	private TimeRangeSlider slider;
	private final SingleThreadUpdater updater;

	/**
	 * Create the panel.
	 */
	NodeFlowSettingsPanel(NodeFlowSChart chart, NodeFlowTable table) {
		this.chart = chart;
		this.table = table;
		setOpaque(false);

		// The range is 0 to 86400 seconds, one day, with a resolution of 300 seconds, which gives
		// 288 steps.
		slider = new TimeRangeSlider(0.0, 86400.0, TIME_RESOLUTION);
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap()
				.addComponent(slider, GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE).addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap()
				.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap()));
		setLayout(groupLayout);
		// The chart and the table get the same bounds, read from the slider when the updater runs,
		// so the two views always show the same period.
		updater = new SingleThreadUpdater(() -> {
			this.chart.setRange(slider.getLowValue(), slider.getHighValue());
			this.table.setRange(slider.getLowValue(), slider.getHighValue());
		});
		setupComponents();
	}

	private void setupComponents() {
		// Every change event goes to the updater, not straight to the chart and table.
		slider.addChangeListener(e -> updater.callRunnable());
	}
}
