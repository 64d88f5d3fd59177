/*
 * Puts a JFreeChart view and a table view on two tabs, "Chart" and "Data". Each view is built with
 * its own optional settings panel above it. The tabbed pane is this panel's only child, and
 * GroupLayout lets it grow in both directions from a preferred 438 by 250.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;

public class ChartAndDataPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ChartAndDataPanel(JPanel chartSettingsPanel, JFreeChart chart, JPanel tableSettingsPanel, JTable table, ViaModel model) {
		ChartOnlyPanel chartPanel = new ChartOnlyPanel(chartSettingsPanel, chart, model);
		final DataOnlyPanel tablePanel = new DataOnlyPanel(tableSettingsPanel, table, model);
		
		// Both tab contents and the tabbed pane are made non-opaque so the background behind them
		// shows through.
		chartPanel.setOpaque(false);
		tablePanel.setOpaque(false);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addTab("Chart", chartPanel);
		tabbedPane.addTab("Data", tablePanel);
		tabbedPane.setOpaque(false);
		
		GroupLayout groupLayout = new GroupLayout(this);
		// The minimum is the component's own default, the preferred size is 438, and the maximum
		// is unbounded, so the tabs stretch with the window.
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
