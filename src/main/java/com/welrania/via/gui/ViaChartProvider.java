/*
 * Supplies the table, settings panel and chart that ChartInfoWindow's provider constructor places
 * in its window.
 */
package com.welrania.via.gui;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;

public interface ViaChartProvider {
	public JTable getDataTable();
	public JPanel getSettingsPanel();
	public JFreeChart getChart();
}
