/*
 * Supplies a chart, a data table and a settings panel for the histogram of vehicle trip durations.
 * The constructor wires the Settings object, the settings panel and Data together, then fills the
 * table and the chart once. Afterwards the panel edits the shared settings and calls
 * settingsChanged, which recomputes Data and refills both views. Table and chart read the
 * aggregated counts for the same bin size, so the second read is served from Data's cache.
 */
package com.welrania.via.layers.vehicles.triphistogram;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.ViaChartProvider;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class TripHistogramChart implements ViaChartProvider {

    /**
     * Package-visible so the settings panel can check whether the scenario has any transit
     * vehicles.
     */
    final Scenario scenario;

    private final JFreeChart chart;
    private final JTable table;
    /**
     * Shared with the settings panel, which writes the user's choices into it directly.
     */
    final Settings settings; 
    private final TripHistogramSettingsPanel settingsPanel;
    private final Data data; 
    private final DefaultCategoryDataset countsChartData;

    /**
     * @param scenario The Scenario
     * @param model The model
     */
    TripHistogramChart(Scenario scenario, ViaModel model) {
        this.scenario = scenario;
        this.table = new JTable(new DefaultTableModel());
        this.settings = new Settings();
        // The panel reads settings and scenario from this chart, so both fields must be assigned
        // before this line.
        this.settingsPanel = new TripHistogramSettingsPanel(this, model);
        CategoryAxis categoryAxis = new CategoryAxis("Travel Time [min]");
        categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
        ValueAxis countsAxis = new NumberAxis("Frequency [# Trips]");
        this.countsChartData = new DefaultCategoryDataset();
        StackedBarRenderer renderer = new StackedBarRenderer();
        renderer.setShadowVisible(false);
        CategoryPlot countsPlot = new CategoryPlot(countsChartData, categoryAxis,
                countsAxis, renderer);
        countsPlot.setOrientation(PlotOrientation.VERTICAL);

        this.chart = new JFreeChart("Vehicle Travel Time Histogram",
                JFreeChart.DEFAULT_TITLE_FONT, countsPlot, false);
        // Data is built only once settings exist, and before the first fill, since both fills read
        // from it.
        this.data = new Data(scenario, settings);
        fillTable();
        fillChart();
    }

    /**
     * A setting has changed; update the data, table and chart
     */
    void settingsChanged() {
        data.update(settings);
        fillTable();
        fillChart();
    }

    @Override
    public JTable getDataTable() {
        return table;
    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    @Override
    public JFreeChart getChart() {
        return chart;
    }

    private void fillTable() {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        
        model.setColumnCount(2);
        int binSize = settings.binSize_minutes;
        int[] counts = data.getAggregatedCounts(binSize);
        model.setRowCount(counts.length);
        String[] colNames = new String[] { "Travel Time [min]", "Count" };
        for (int row = 0; row < counts.length; row++) {
            // Each row is labelled with its bin's upper edge: with bin size 5, row 0 is labelled 5
            // and row 2 is labelled 15.
            model.setValueAt((row+1)*binSize, row, 0);
            model.setValueAt(counts[row], row, 1);
        }
        model.setColumnIdentifiers(colNames);
    }

    private void fillChart() {
        int binSize = settings.binSize_minutes;
        int[] counts = data.getAggregatedCounts(binSize);
        // Clearing first drops categories left over from a previous, possibly longer, bin layout.
        countsChartData.clear();
        String rowKey = "# trips";
        for (int row = 0; row < counts.length; row++) {
            String colKey = Integer.toString((row+1)*binSize);
            countsChartData.addValue(counts[row], rowKey, colKey);
        }
    }
}
