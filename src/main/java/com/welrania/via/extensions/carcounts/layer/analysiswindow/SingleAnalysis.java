/*
 * Shows the hourly counted and simulated volumes of the station selected in the stations table, as
 * grouped bars and as a 24-row table. A selection listener on the stations table calls
 * populateDataset, which clears the chart, reads the selected station and refills both the chart
 * and the table. populateDataset does nothing until getChart has built the chart. dataChanged is
 * empty, so the view refreshes only through selection, getChart or setScaleFactor.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class SingleAnalysis implements CountsAnalysis {
    private final JTable table;
    private final DefaultTableModel tableModel;

    /**
     * Multiplies only the simulated values.
     */
    private double scaleFactor = 1.0;

    private DefaultCategoryDataset dataset = null;
    private final DefaultCategoryDataset datasetBias = null;
    private JFreeChart chart = null;

    private final JTable dataTable;

    public SingleAnalysis(JTable stationsTable) {
        this.table = stationsTable;
        tableModel = (DefaultTableModel) stationsTable.getModel();

        // Every selection change refills the chart, including while a selection is still being
        // adjusted.
        this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                populateDataset();
            }

        });

        // build output data table
        dataTable = new JTable();

        // Hour - real, sim
        // set the model
        dataTable.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Hour", "Real", "Simulation" }) {
            Class[] columnTypes = new Class[] { Integer.class, Double.class, Double.class };

            public Class getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        dataTable.getTableHeader().setReorderingAllowed(false);
        dataTable.getColumnModel().getColumn(0).setPreferredWidth(75);
        dataTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        dataTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        dataTable.getColumnModel().getColumn(1).setCellRenderer(new DecimalFormatRenderer());
        dataTable.getColumnModel().getColumn(2).setCellRenderer(new DecimalFormatRenderer());
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return "Single Counting Station";
    }

    @Override
    public JFreeChart getChart() {
        // The first call builds the chart, which also fills it; later calls refresh it.
        if (chart == null) {
            buildChart();
        } else {
            populateDataset();
        }

        return chart;
    }

    @Override
    public JTable getDataTable() {
        return dataTable;
    }

    @Override
    public JPanel getSettingsPanel() {
        return null;
    }

    @Override
    public void dataChanged() {
    }

    private void buildChart() {
        dataset = new DefaultCategoryDataset();
        chart = ChartFactory.createBarChart("hourly link volumes", "Hour", "# vehicles", dataset,
                PlotOrientation.VERTICAL, true, false, false);

        CategoryPlot plot = chart.getCategoryPlot();

        CategoryAxis catAxis = new CategoryAxis("Hour");
        catAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
        catAxis.setCategoryMargin(0.2);
        plot.setDomainAxis(catAxis);

        // setRange turns auto-ranging off, so the value axis stays at 0 to 7000 whatever the
        // volumes are.
        ValueAxis errorAxis = new NumberAxis("# vehicles");
        errorAxis.setRange(0, 7000d);
        plot.setRangeAxis(0, errorAxis);
        plot.setDataset(1, datasetBias);
        plot.mapDatasetToRangeAxis(1, 1);

        // Opaque white background.
        chart.setBackgroundPaint(new Color(1f, 1f, 1f, 1f));
        chart.getLegend().setBorder(0d, 0d, 0d, 0d);
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setItemMargin(0.1);
        renderer.setShadowVisible(false);
        renderer.setBarPainter(new StandardBarPainter());

        populateDataset();
    }

    private void populateDataset() {
        if (dataset == null) {
            return;
        }

        // The chart is cleared first, so with no station selected it stays empty.
        dataset.clear();
        ((DefaultTableModel) dataTable.getModel()).setRowCount(24);

        // JTable.getValueAt takes view indices, so this reads the selected station correctly even
        // when the stations table is sorted.
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }

        AnalysisWindow.CountStationWrapper wrapper = (AnalysisWindow.CountStationWrapper) table.getValueAt(row, 1);

        CarCountsLayer.CountStationData data = wrapper.data;

        chart.setTitle("hourly link volume, link " + data.linkId);

        for (int hour = 0; hour < 24; hour++) {
            // A missing hour is shown as 0. Only the simulation is scaled, so a simulated 150 with
            // factor 1.2 shows as 180.
            double real = data.realVolumes.getOrDefault(hour, Double.NaN);
            double sim = data.simVolumes.getOrDefault(hour, Double.NaN);

            double realV = 0.0;
            if (!Double.isNaN(real)) {
                realV = real;
            }

            double simV = 0.0;
            if (!Double.isNaN(sim)) {
                simV = sim * scaleFactor;
            }

            // Categories are the hour strings "0" to "23", each with a real and a sim bar.
            dataset.addValue(realV, "real", Integer.toString(hour));
            dataset.addValue(simV, "sim", Integer.toString(hour));

            // fill out table
            dataTable.setValueAt(hour, hour, 0);
            dataTable.setValueAt(realV, hour, 1);
            dataTable.setValueAt(simV, hour, 2);
        }
    }

    @Override
    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        populateDataset();
    }

    @Override
    public ChartMouseListener getChartMouseListener() {
        return null;
    }

}
