/*
 * Describes one vehicle statistic view: a name, a JFreeChart or an SChart, a data table with
 * settings panels, chart categories, and recomputation for a time range.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.scharts.api.SChart;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;

public interface VehicleStatisticAnalysis<T extends ChartCategory> {
	String getName();
	JFreeChart getChart();
	SChart getSChart();
	JPanel getChartSettings();
	JTable getDataTable();
	JPanel getTableSettings();
	List<T> getChartCategories();


	/**
	 * Recompute the data, based on the time range displayed
	 */
	void update(double startTime, double endTime);
}
