/*
 * Computes the GEH statistic per hour, pooled over all active count stations. It shows the mean
 * GEH as a bar chart coloured by threshold, and a table of hourly real totals, simulated totals
 * and mean GEH. Stations are read through the stations JTable. A selection listener on that table,
 * as well as getChart, setScaleFactor and dataChanged, all trigger populateDataset.
 * populateDataset does nothing until the first getChart has built the dataset.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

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
import org.jfree.data.category.DefaultCategoryDataset;

public class GEHAnalysis implements CountsAnalysis{
    /**
     * Read through the JTable itself, so getValueAt uses view row and column indices.
     */
    private final JTable table;
    private double scaleFactor = 1.0;
    private DefaultCategoryDataset dataset =null;
    private JFreeChart chart = null;
    private final JTable dataTable = new JTable();

    public GEHAnalysis(JTable stationsTable){
        this.table = stationsTable;
        // Any selection change in the stations table triggers a refresh, which returns at once
        // while the chart is not yet built.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e) {
                populateDataset();
            }
        });

        // Four read-only columns; Double classes let the decimal renderer format the real,
        // simulated and GEH values.
        dataTable.setModel(new DefaultTableModel(
            new Object[][] { }, new String[]{"Hour", "Real", "Simulation", "GEH"}) {

            Class[] columnTypes = new Class[] {
                Integer.class, Double.class, Double.class, Double.class
            };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }
        });
        dataTable.getTableHeader().setReorderingAllowed(false);
        dataTable.getColumnModel().getColumn(0).setPreferredWidth(75);
        dataTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        dataTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        dataTable.getColumnModel().getColumn(3).setPreferredWidth(100);

        dataTable.getColumnModel().getColumn(1).setCellRenderer(new DecimalFormatRenderer());
        dataTable.getColumnModel().getColumn(2).setCellRenderer(new DecimalFormatRenderer());
        dataTable.getColumnModel().getColumn(3).setCellRenderer(new DecimalFormatRenderer());
    }
    @Override
    public String toString() {
        return getName();
    }
    @Override
    public String getName() {
        return "GEH";
    }

    @Override
    public JFreeChart getChart() {
        if ( chart == null ){
            buildChart();
        }else{
            populateDataset();
        }
        return chart;
    }

    @Override
    public JTable getDataTable(){
        return dataTable;
    }

    @Override
    public JPanel getSettingsPanel() {
        return null;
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

    @Override
    public void dataChanged() {
        populateDataset();
    }

    /**
     * Builds the bar chart on a white background with its legend removed, then fills it once.
     */
    private void buildChart() {
        dataset = new DefaultCategoryDataset();

        chart = ChartFactory.createBarChart("hourly GEH values", "Hour", "GEH", dataset,
                PlotOrientation.VERTICAL, true, false, false);

        final CategoryPlot plot = chart.getCategoryPlot();

        CategoryAxis catAxis = new CategoryAxis("Hour");
        catAxis.setTickLabelFont(new java.awt.Font("SansSerif", Font.PLAIN, 9));
        catAxis.setCategoryMargin(0.2);
        plot.setDomainAxis(catAxis);

        final ValueAxis errorAxis = new NumberAxis("GEH");
        // Fixed scale from 0 to 20; the colour thresholds at 5 and 10 lie within it.
        errorAxis.setRange(0, 20);
        plot.setRangeAxis(0, errorAxis);
        chart.setBackgroundPaint(new java.awt.Color(1f, 1f, 1f, 1f));
        // CustomColorRenderer extends BarRenderer, so the cast below returns it and the margin and
        // flat painter apply to it.
        plot.setRenderer(new CustomColorRenderer());
        chart.removeLegend();

        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setItemMargin(0.1);
        renderer.setShadowVisible(false);
        renderer.setBarPainter(new org.jfree.chart.renderer.category.StandardBarPainter());


        populateDataset();
    }

    /**
     * Loops over hours on the outside and stations on the inside, scanning the stations table 24
     * times. For each hour it sums the real and scaled simulated volumes and averages the GEH over
     * stations whose value is finite.
     */
    private void populateDataset() {
        if (dataset == null) return;
        dataset.clear();

        ((DefaultTableModel)dataTable.getModel()).setRowCount(24);

        for (int hour=0; hour < 24; hour++){
            double sumReal = 0;
            double sumSim = 0;
            double sumGEH = 0;
            int numValues = 0;
            for (int i=0; i < table.getRowCount(); i++){
                AnalysisWindow.CountStationWrapper wrapper = (AnalysisWindow.CountStationWrapper) table.getValueAt(i, 1);
                if (wrapper == null || !wrapper.data.isActive) continue;
                CarCountsLayer.CountStationData data = wrapper.data;

                double real = data.realVolumes.getOrDefault(hour, Double.NaN);
                double sim = data.simVolumes.getOrDefault(hour, Double.NaN);
                // Unlike the other analyses, a missing real volume counts as 0 instead of skipping
                // the station.
                if (Double.isNaN(real)){
                    real = 0;
                }
                if (Double.isNaN(sim)){
                    sim = 0;
                }else{
                    sim *= scaleFactor;
                }

                final double diff = sim - real;
                final double sum = sim + real;
                // GEH = sqrt(2·(sim−real)²/(sim+real)). For example, real 100 and sim 150 give
                // diff 50 and sum 250, so 2·2500/250 = 20 and GEH ≈ 4.47. If both are 0 the result
                // is 0/0 = NaN, which the isFinite check drops.
                final double gehV = Math.sqrt(2 * diff * diff / (sum));

                sumReal += real;
                sumSim += sim;

                if (Double.isFinite(gehV)){
                    sumGEH += gehV;
                    numValues++;
                }
            }

            // With no finite GEH for the hour (all stations 0/0, or none active), the mean is 0.
            final double meanGEH = numValues == 0 ? 0.0 : sumGEH/numValues;
            // Category keys here are the strings "0" to "23", not Integers.
            dataset.addValue(meanGEH, "GEH", Integer.toString(hour));

            // JTable.setValueAt takes view indices; this table has no row sorter, so view rows
            // match model rows.
            dataTable.setValueAt(hour, hour, 0);
            dataTable.setValueAt(sumReal, hour, 1);
            dataTable.setValueAt(sumSim, hour, 2);
            dataTable.setValueAt(meanGEH, hour, 3);
        }
    }

    /**
     * Colours each bar by its own value: green at 5 or less, red at 10 or more, and a mix in
     * between.
     */
    private class CustomColorRenderer extends BarRenderer {
        public Paint getItemPaint(int row, int column) {
            double value = dataset.getValue(row, column).doubleValue();
            if (value <= 5){
                return Color.green;
            }else if (value >= 10){
                return Color.red;
            }
            // The weight (10−value)/5 runs from 1 at value 5 to 0 at value 10; for example, 7.5
            // gives 0.5.
            int mixed = ColorUtils.mix(Color.red.getRGB(), Color.green.getRGB(), (10-value)/5);
            return new Color(mixed);
        }
    }
}
