/*
 * Shows the spread, not just the mean, of hourly deviations between simulated and measured volumes
 * over all active count stations, as two stacked box-and-whisker plots that share the hour axis.
 * The signed relative error is on one plot and the signed vehicle difference on the other. Like
 * the mean analysis, the chart is built lazily on the first getChart call. After that, getChart,
 * setScaleFactor and dataChanged each rebuild the per-hour sample lists from the stations table
 * model. There is no data table, settings panel or mouse listener.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

public class BoxPlotAnalysis implements CountsAnalysis  {
    private final JTable table;
    /**
     * Model of the stations table; column 1 of each row is read as a CountStationWrapper.
     */
    private final DefaultTableModel tableModel;
    private double scaleFactor = 1.0;
    /**
     * The datasets stay null until buildChart runs; populateDataset returns early while datasetRel
     * is null.
     */
    private DefaultBoxAndWhiskerCategoryDataset datasetRel =null;
    private DefaultBoxAndWhiskerCategoryDataset datasetAbs =null;
    private JFreeChart chart = null;

    public BoxPlotAnalysis(
            JTable stationsTable
            ){
        this.table = stationsTable;
        this.tableModel = (DefaultTableModel) stationsTable.getModel();
    }

    @Override
    public String getName() {
        return "Box-Plot";
    }

    @Override
    public String toString() {
        return getName();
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
        return null;
    }

    @Override
    public javax.swing.JPanel getSettingsPanel() {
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
     * Two subplots, stacked in the order they are added, share one category axis and one renderer.
     */
    private void buildChart() {
        datasetRel = new DefaultBoxAndWhiskerCategoryDataset();
        datasetAbs = new DefaultBoxAndWhiskerCategoryDataset();
        
        final CombinedDomainCategoryPlot plot = new CombinedDomainCategoryPlot();

        CategoryAxis xAxis = new CategoryAxis("Hour");
        NumberAxis yAxis0 = new NumberAxis("Signed rel. Error [%]");
        NumberAxis yAxis1 = new NumberAxis("Signed abs. Error [veh]");

        // Autoranging without forcing zero lets each axis fit the actual spread of its values.
        yAxis0.setAutoRangeIncludesZero(false);
        yAxis1.setAutoRangeIncludesZero(false);

        BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
        renderer.setFillBox(false);
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesToolTipGenerator(0, new BoxAndWhiskerToolTipGenerator());

        CategoryPlot subplot0 = new CategoryPlot(datasetRel, xAxis, yAxis0, renderer);
        CategoryPlot subplot1 = new CategoryPlot(datasetAbs, xAxis, yAxis1, renderer);

        plot.add(subplot0);
        plot.add(subplot1);

        CategoryAxis axis1 = new CategoryAxis("hour");
        axis1.setTickLabelFont(new java.awt.Font("SansSerif", Font.PLAIN, 9));
        // The combined plot's domain axis is the one drawn for the shared hour categories, so the
        // small tick font is set on it.
        plot.setDomainAxis(axis1);

        chart = new JFreeChart(plot);
        populateDataset();
    }

    /**
     * Collects every station sample per hour into lists; the box dataset then derives the
     * quartiles and whiskers from each list.
     */
    private void populateDataset() {
        if (datasetRel == null) return;

        final ArrayList<Double>[] relValues = new ArrayList[24];
        final ArrayList<Double>[] absValues = new ArrayList[24];

        for (int hour=0; hour < 24; hour++) {
            relValues[hour] = new ArrayList();
            absValues[hour] = new ArrayList();
        }

        int max = tableModel.getRowCount();
        for (int i=0; i < max; i++){
            AnalysisWindow.CountStationWrapper wrapper = (AnalysisWindow.CountStationWrapper) tableModel.getValueAt(i, 1);
            if (wrapper == null || !wrapper.data.isActive) continue;
            CarCountsLayer.CountStationData data = wrapper.data;

            for (int hour=0; hour < 24; hour++){
                double real = data.realVolumes.getOrDefault(hour, Double.NaN);
                double sim = data.simVolumes.getOrDefault(hour, Double.NaN);
                if (Double.isNaN(real)) continue;
                if (Double.isNaN(sim)){
                    sim = 0;
                }else{
                    sim *= scaleFactor;
                }

                // handle real=sim=0 and cap to 1000% to prevent infinity problems
                double relE = 0;
                if (real > 0){
                    // Unlike the mean analysis, the sign is kept and only the top is capped. Real
                    // 200 with sim 50 gives -75; real 100 with sim 1500 gives 1400, which is
                    // capped to 1000.
                    relE = Math.min(100 * (sim - real) / real, 1000);
                }else if (sim > 0){
                    relE = 1000;
                }
                final double absBias = sim - real;

                relValues[hour].add(Double.valueOf(relE));
                absValues[hour].add(Double.valueOf(absBias));
            }
        }

        datasetRel.clear();
        datasetAbs.clear();
        // Each hour receives its list even when it is empty, so all 24 categories are added.
        for (int hour=0; hour < 24; hour++){
            Integer hr = hour;

            datasetRel.add(relValues[hour], "Signed rel. error", hr);
            datasetAbs.add(absValues[hour], "Signed abs. bias", hr);
        }
    }
}
