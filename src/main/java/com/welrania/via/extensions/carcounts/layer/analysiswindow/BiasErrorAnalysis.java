/*
 * Compares measured and simulated hourly traffic volumes across all active count stations and
 * shows the mean relative error and mean signed difference per hour, both as a two-axis line chart
 * and as a sortable 24-row table. Station rows come from the shared stations table model, where
 * column 1 holds a CountStationWrapper. The chart and its datasets are built on the first getChart
 * call. After that, populateDataset reruns on each getChart, setScaleFactor and dataChanged call.
 * Calls made before the chart exists only store the scale factor, because populateDataset returns
 * early while datasetError is null.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

import java.awt.Font;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class BiasErrorAnalysis implements CountsAnalysis  {
    private final JTable table;
    /**
     * Model of the stations table, cast in the constructor, so the table passed in must use a
     * DefaultTableModel whose column 1 holds CountStationWrapper values or null.
     */
    private final DefaultTableModel tableModel;
    /**
     * Multiplies every present simulated volume before it is compared; 1.0 leaves the values
     * unchanged.
     */
    private double scaleFactor = 1.0;
    /**
     * Both datasets stay null until buildChart runs, and populateDataset treats a null
     * datasetError as the sign that there is nothing to fill yet.
     */
    private DefaultCategoryDataset datasetError =null;
    private DefaultCategoryDataset datasetBias =null;
    private JFreeChart chart = null;
    /**
     * Per-hour summary shown beside the chart; every populate resets it to exactly 24 rows, one
     * per hour.
     */
    private final JTable dataTable = new JTable();

    public BiasErrorAnalysis(
            JTable stationsTable
            ){
        this.table = stationsTable;
        this.tableModel = (DefaultTableModel) stationsTable.getModel();
        // Declared column classes let the table choose Integer and Double renderers and
        // comparators; cells are read-only because each refresh overwrites them.
        dataTable.setModel(new DefaultTableModel(
            new Object[][] { }, new String[]{"Hour", "Mean rel. error [%]", "Mean abs. bias [veh/h]"}) {
            Class[] columnTypes = new Class[] {
                Integer.class, Double.class, Double.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column){
                return false;
            }
        });
        // Columns stay in a fixed order because populateDataset writes values by column index 0 to
        // 2.
        dataTable.getTableHeader().setReorderingAllowed(false);
        
        dataTable.getColumnModel().getColumn(0).setPreferredWidth(75);
        dataTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        dataTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        
        dataTable.getColumnModel().getColumn(1).setCellRenderer(new DecimalFormatRenderer());
        dataTable.getColumnModel().getColumn(2).setCellRenderer(new DecimalFormatRenderer());

        // Hours sort in natural Integer order; the numeric columns put null cells after all
        // numbers in ascending order, so rows not yet filled do not reach Double.compare, where
        // unboxing null would throw.
        final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>((DefaultTableModel) dataTable.getModel()) {
            @Override
            public Comparator<?> getComparator(int column) {
                if (column == 0){
                    return Comparator.<Integer>naturalOrder();
                }else{
                    return new Comparator<Double>(){
                        @Override
                        public int compare(final Double o1, final Double o2) {
                            if (o1 == null && o2 == null) return 0;
                            if (o1 == null) return  1;
                            if (o2 == null) return -1;
                            return Double.compare(o1, o2);
                        }
                    };
                }
            }
        };
        sorter.setSortable(0, true);
        sorter.setSortable(1, true);
        sorter.setSortable(2, true);
        dataTable.setRowSorter(sorter);
    }

    @Override
    public String getName() {
        return "Avg. Error / Bias";
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Builds the chart on the first call; later calls recompute the data so the returned chart
     * reflects the current stations and scale factor.
     */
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
     * The error series becomes dataset 0 on the left axis, and the bias series becomes dataset 1
     * on a second axis; both must exist before populateDataset can fill them.
     */
    private void buildChart() {
        datasetError = new DefaultCategoryDataset();
        datasetBias = new DefaultCategoryDataset();

        chart = ChartFactory.createLineChart("", "Hour", "Mean rel. error [%]", datasetError,
                PlotOrientation.VERTICAL, true, false, false);

        final CategoryPlot plot = chart.getCategoryPlot();

        CategoryAxis catAxis = new CategoryAxis("Hour");
        catAxis.setTickLabelFont(new java.awt.Font("SansSerif", Font.PLAIN, 9));
        plot.setDomainAxis(catAxis);

        final ValueAxis errorAxis = new NumberAxis("Mean rel. error [%]");
        // Fixed percent scale, so hourly means above 104.9 (values are capped at 1000) fall
        // outside the visible area.
        errorAxis.setRange(0, 104.9);
        plot.setRangeAxis(0, errorAxis);

        plot.setDataset(1, datasetBias);
        // Maps dataset 1 to range axis 1, so bias is scaled against ±2500 veh/h instead of the
        // percent axis.
        plot.mapDatasetToRangeAxis(1, 1);
        final ValueAxis biasAxis = new NumberAxis("Mean abs. bias [veh/h]");
        biasAxis.setRange(-2500, 2500);
        plot.setRangeAxis(1, biasAxis);

        final LineAndShapeRenderer renderer = new LineAndShapeRenderer();
        renderer.setSeriesToolTipGenerator(0, new StandardCategoryToolTipGenerator());
        plot.setRenderer(0, renderer);
        final LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
        renderer2.setSeriesToolTipGenerator(0, new StandardCategoryToolTipGenerator());
        plot.setRenderer(1, renderer2);

        // REVERSE draws dataset 1 first and dataset 0 last, which places the error line on top of
        // the bias line.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);

        populateDataset();
    }

    /**
     * A single pass over the station rows adds up per-hour sums and sample counts, then divides
     * them to get means. A station lacking a real value for an hour adds nothing to that hour, so
     * the counts can differ between hours.
     */
    private void populateDataset() {
        if (datasetError == null) return;


        double[] meanRelError = new double[24];
        double[] meanAbsBias = new double[24];
        int[] counts = new int[24];

        int max = tableModel.getRowCount();
        for (int i=0; i < max; i++){
            AnalysisWindow.CountStationWrapper wrapper = (AnalysisWindow.CountStationWrapper) tableModel.getValueAt(i, 1);
            if (wrapper == null || !wrapper.data.isActive) continue;
            CarCountsLayer.CountStationData data = wrapper.data;

            for (int hour=0; hour < 24; hour++){
                // NaN marks a missing hour. A missing real value drops the sample, while a missing
                // simulated value counts as 0 vehicles.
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
                // Example: real 200 and sim 150 with scaleFactor 2 give sim 300, relE
                // |100·100/200| = 50 and absBias +100. Real 0 with sim 5 gives 1000, and real 0
                // with sim 0 gives 0.
                if (real > 0){
                    relE = Math.min(Math.abs(100 * (sim - real) / real), 1000);
                }else if (sim > 0){
                    relE = 1000;
                }
                // This is a signed difference, so overestimates and underestimates at different
                // stations can cancel in the hourly mean.
                final double absBias = sim - real;

                meanRelError[hour] += relE;
                meanAbsBias[hour] += absBias;
                counts[hour] += 1;
            }
        }

        // Clearing first makes each refresh replace the old values instead of adding to them.
        datasetError.clear();
        datasetBias.clear();
        ((DefaultTableModel)dataTable.getModel()).setRowCount(24);
        // All 24 hours are written every time; an hour with no samples shows 0 in both the chart
        // and the table rather than a gap.
        for (int hour=0; hour < 24; hour++){
            Integer hr = hour;

            // Values go into the model by model row, so sorting the view does not change which row
            // holds which hour.
            dataTable.getModel().setValueAt(hour, hour, 0);

            if (counts[hour] > 0){
               datasetError.addValue(meanRelError[hour] / counts[hour], "Mean rel. error", hr);
               datasetBias.addValue(meanAbsBias[hour] / counts[hour], "Mean abs. bias", hr);

               dataTable.getModel().setValueAt((meanRelError[hour] / counts[hour]), hour, 1);
               dataTable.getModel().setValueAt((meanAbsBias[hour] / counts[hour]), hour, 2);
            }else{
                datasetError.addValue(0, "Mean rel. error", hr);
                datasetBias.addValue(0, "Mean abs. bias", hr);

                dataTable.getModel().setValueAt(0.0, hour, 1);
                dataTable.getModel().setValueAt(0.0, hour, 2);
            }
        }
    }
}
