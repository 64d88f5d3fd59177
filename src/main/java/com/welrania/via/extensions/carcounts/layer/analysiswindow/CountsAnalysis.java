/*
 * Common contract for one analysis view of the count-station table: name, chart, optional table,
 * settings panel and mouse listener, plus scale-factor and data-change notifications.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import javax.swing.JTable;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;

public interface CountsAnalysis {
    public String getName();
    public JFreeChart getChart();
    public javax.swing.JPanel getSettingsPanel();
    public void setScaleFactor(final double scaleFactor);
    public ChartMouseListener getChartMouseListener();
    public void dataChanged();
    public JTable getDataTable();
}
