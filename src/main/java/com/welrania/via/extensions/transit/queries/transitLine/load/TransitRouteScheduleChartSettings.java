/*
 * Settings panel for the route-time diagram, holding a combo box for visible series and a checkbox
 * for stop ids. The combo box hides or shows renderer series 0 and 1, which
 * TransitRouteScheduleChart adds as Schedule then Simulation. The chart reads showStopIds when
 * building stop labels, and toggling it runs the inherited updateChart action.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class TransitRouteScheduleChartSettings extends TransitRouteAnalysisSettings {

	private static final long serialVersionUID = 1L;
	
	private final JFreeChart chart;
	private final JComboBox<String> showComboBox;
	private final JCheckBox showStopIds;
	
	public TransitRouteScheduleChartSettings(JFreeChart chart) {
		this.chart = chart;

		showComboBox = new JComboBox<String>();
		showComboBox.addItem("Schedule & Simulation");
		showComboBox.addItem("Schedule");
		showComboBox.addItem("Simulation");
		
		showStopIds = new JCheckBox("Stop Ids", true);
		showStopIds.setOpaque(false);

		add(new JLabel("Show"));
		add(showComboBox);
		add(showStopIds);

		showComboBox.addActionListener(e -> {
			XYPlot plot = (XYPlot) this.chart.getPlot();
			XYItemRenderer renderer = plot.getRenderer();
			// Index 1 keeps only Schedule and 2 only Simulation; any other index, including 0,
			// shows both.
			switch (showComboBox.getSelectedIndex()) {
			case 1:
				renderer.setSeriesVisible(0, true);
				renderer.setSeriesVisible(1, false);
				break;
			case 2:
				renderer.setSeriesVisible(0, false);
				renderer.setSeriesVisible(1, true);
				break;
			default:
				renderer.setSeriesVisible(0, true);
				renderer.setSeriesVisible(1, true);
				break;
			}
		});

		// showStopIds is read only when stop labels are built, so this inherited action must lead
		// to a rebuild.
		showStopIds.addActionListener(e -> updateChart.run());
	}

	public boolean showStopIds() {
		return showStopIds.isSelected();
	}

}
