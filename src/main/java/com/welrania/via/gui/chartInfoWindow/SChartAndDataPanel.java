/*
 * Tabbed view pairing an SChart with a table, mirroring ChartAndDataPanel. The chart tab is an
 * SChartOnlyPanel that also receives the animation exporter, and the data tab is a DataOnlyPanel;
 * each tab has its own optional settings panel. Unlike ChartAndDataPanel, the tabbed pane itself
 * is left opaque.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.scharts.api.SChart;
import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

class SChartAndDataPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public SChartAndDataPanel(JPanel chartSettingsPanel, SChart chart, AnimatedChartExporter animatedChartExporter, JPanel tableSettingsPanel, JTable table, ViaModel model) {
        // The exporter may be null, for example when ChartInfoWindow is given an SChart through
        // the two-argument setChart.
        final SChartOnlyPanel chartPanel = new SChartOnlyPanel(chartSettingsPanel, chart, animatedChartExporter, model);
        final DataOnlyPanel tablePanel = new DataOnlyPanel(tableSettingsPanel, table, model);

		chartPanel.setOpaque(false);
		tablePanel.setOpaque(false);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addTab("Chart", chartPanel);
		tabbedPane.addTab("Data", tablePanel);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(tabbedPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
		);
		setLayout(groupLayout);
	}
}
