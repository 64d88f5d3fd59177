/*
 * Compares simulated and counted traffic volumes per counting station on a log-log scatter plot,
 * with a sortable table of the same numbers. On the first getChart call the chart is built, and
 * populateDataset then rebuilds everything from the stations table: the point series, the
 * reference lines, the tooltips and the data table. It runs again whenever the hour slider, the
 * scale factor or the station data changes. Each rebuild also hands new index lists to the mouse
 * listener, so that clicking a point selects the matching station row.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Log-log analysis of the simulation volumes vs. the real volumes.
 */
public class LogLogAnalysis implements CountsAnalysis {
    /**
     * The stations table: its model is read row by row when the points are rebuilt, and its view
     * is where a clicked point gets selected.
     */
    private final JTable stationsTable; // JTable showing the station list
    private final DefaultTableModel tableModel;

    /**
     * Both stay null until the first getChart call, and populateDataset returns at once while
     * dataset is null, so earlier changes to the hour or scale factor are only stored.
     */
    private XYSeriesCollection dataset = null;
    private JFreeChart chart = null;
    /**
     * Created once, but it gets fresh index lists on every rebuild, so it always matches the
     * points currently drawn.
     */
    private final LogLogChartMouseListener mouseListener;

    // Settings panel, in case we have to change the displayed hour
    private LogLogSettings settingsPanel = null;

    // Output table
    private final JTable dataTable;

    // Scale factor
    private double scaleFactor = 1.0;

    // hour to display
    private int hour = 24;

    /**
     * Maps a click on a plotted point back to the stations-table row it came from, using the index
     * lists of the latest rebuild.
     */
    private static class LogLogChartMouseListener implements ChartMouseListener {
        private final JTable table;

        private List<Integer> seriesTableIndex = null;
        private List<Integer> outliersTableIndex = null;

        public LogLogChartMouseListener(JTable table) {
            this.table = table;
        }

        public void setSeriesTableIndex(List<Integer> seriesTableIndex) {
            this.seriesTableIndex = seriesTableIndex;
        }

        public void setOutliersTableIndex(List<Integer> outliersTableIndex) {
            this.outliersTableIndex = outliersTableIndex;
        }

        @Override
        public void chartMouseClicked(ChartMouseEvent event) {
            ChartEntity entity = event.getEntity();
            // Clicks on anything other than a data item, such as an axis or the empty plot area,
            // do nothing.
            if (entity instanceof XYItemEntity) {
                XYItemEntity e = (XYItemEntity) entity;
                int series = e.getSeriesIndex();
                Integer idx = null;
                // Series 0 uses the normal-point list, and any other series index uses the outlier
                // list, matching the order in which populateDataset adds the series.
                if (series == 0) // normal points
                {
                    idx = seriesTableIndex.get(e.getItem());
                } else // outlier
                {
                    idx = outliersTableIndex.get(e.getItem());
                }

                if (idx != null) {
                    // idx is a model row, so it must be converted to a view row; if the stations
                    // table is sorted, selecting idx directly would highlight the wrong station.
                    int viewRow = table.convertRowIndexToView(idx);
                    table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
                    table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
                }

            }
        }

        @Override
        public void chartMouseMoved(ChartMouseEvent event) {
        }

    }

    public LogLogAnalysis(JTable stationsTable) {
        this.stationsTable = stationsTable;
        tableModel = (DefaultTableModel) stationsTable.getModel();

        mouseListener = new LogLogChartMouseListener(this.stationsTable);

        // build output data table
        dataTable = new JTable();

        // linkId, real, sim
        // set the model
        dataTable.setModel(
                new DefaultTableModel(new Object[][] {}, new String[] { "Link Id", "Real", "Simulation" }) {
                    // Declaring Double for the value columns lets the sorter and the decimal
                    // renderers treat them as numbers rather than text.
                    Class[] columnTypes = new Class[] { String.class, Double.class, Double.class };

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

        // set sort order, empty cells are sorted last
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(
                (DefaultTableModel) dataTable.getModel()) {

            // Value columns put nulls after every number, so comparing null with 5.0 returns 1.
            @Override
            public Comparator<?> getComparator(int column) {
                if (column == 0) {
                    return (Comparator<String>) String::compareTo;
                } else {
                    return new Comparator<Double>() {

                        @Override
                        public int compare(Double o1, Double o2) {
                            if (o1 == null && o2 == null) {
                                return 0;
                            }

                            if (o1 == null) {
                                return 1;
                            }

                            if (o2 == null) {
                                return -1;
                            }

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
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return "Log-Log Plot";
    }

    @Override
    public JFreeChart getChart() {
        // The first call builds the chart, which also fills it; later calls refresh it with the
        // current hour and scale factor.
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
        // remember the settings panel object so that we don't have to rebuild
        // it everytime
        if (settingsPanel == null) {
            // The panel is built only once, so the listener is attached only once. Slider values 0
            // to 23 pick a single hour, and 24 picks the whole day.
            settingsPanel = new LogLogSettings();
            settingsPanel.slider.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent e) {
                    hour = settingsPanel.slider.getValue();
                    populateDataset();
                }

            });
        }

        return settingsPanel;
    }

    @Override
    public void dataChanged() {
        populateDataset();
    }

    private void buildChart() {

        dataset = new XYSeriesCollection();
        chart = ChartFactory.createXYLineChart("Daily Traffic Volumes", "Simulated Traffic Volume", "Counting Stations",
                dataset, PlotOrientation.HORIZONTAL, false, false, false);

        XYPlot plot = chart.getXYPlot();

        LogarithmicAxis xAxis = new LogarithmicAxis("Simulated Traffic Volulme");
        LogarithmicAxis yAxis = new LogarithmicAxis("Counting Station");

        plot.setDomainAxis(xAxis);
        plot.setRangeAxis(yAxis);

        // add the lines
        populateDataset();
    }

    // The two index lists hold indices into the stations table (master) to
    // find out which station corresponds to the n-th point of the series and
    // the outliers respectively. Used for mouse clicks to highlight in the
    // station table the point that the user clicked in the chart
    private void populateDataset() {
        if (dataset == null) {
            return;
        }

        // With autoSort false, points keep their insertion order, so item n of each series lines
        // up with entry n of its tooltip list and its table-index list. Sorting would break both
        // the tooltips and the click mapping.
        XYSeries series = new XYSeries("Volumes", false);
        XYSeries outliers = new XYSeries("Outliers", false);
        // Axis limits for a single hour; the whole day uses a wider range because daily totals are
        // larger.
        int lowerLimit = 10;
        int upperLimit = 10000;

        if (hour == 24) {
            lowerLimit = 100;
            upperLimit = 200000;
        }

        List<String> seriesTooltips = new ArrayList<>();
        List<String> outliersTooltips = new ArrayList<>();
        List<Integer> seriesTableIndex = new ArrayList<>();
        List<Integer> outliersTableIndex = new ArrayList<>();

        ((DefaultTableModel) dataTable.getModel()).setRowCount(tableModel.getRowCount());

        // Row i of the data table mirrors model row i of the stations table, which is why the data
        // table's row count was matched first.
        int max = tableModel.getRowCount();
        for (int i = 0; i < max; i++) {
            AnalysisWindow.CountStationWrapper wrapper = (AnalysisWindow.CountStationWrapper) tableModel.getValueAt(i, 1);
            // Rows with no wrapper or an inactive station are skipped: they get no point, and
            // their data-table row is not written in this pass.
            if (wrapper != null && wrapper.data.isActive) {
                CarCountsLayer.CountStationData data = wrapper.data;

                double simValue = 0;
                // The whole day is the sum of every hour present; hours of 120 and 80 give 200.
                if (hour == 24) {
                    for (double val : data.simVolumes.values()) {
                        simValue += val;
                    }
                } else {
                    // A missing hour counts as 0, which lies below the lower limit, so that
                    // station appears as an outlier.
                    double val = data.simVolumes.getOrDefault(hour, Double.NaN);
                    if (!Double.isNaN(val)) {
                        simValue = val;
                    }
                }

                double realValue = 0;
                if (hour == 24) {
                    for (double val : data.realVolumes.values()) {
                        realValue += val;
                    }
                } else {
                    double val = data.realVolumes.getOrDefault(hour, Double.NaN);
                    if (!Double.isNaN(val)) {
                        realValue = val;
                    }
                }

                // Only the simulated value is scaled, and this happens before the outlier test and
                // the table, so changing the factor can move a station into or out of the outlier
                // series.
                simValue *= scaleFactor;

                StringBuilder tooltip = new StringBuilder(40);
                tooltip.append("Link: ");
                tooltip.append(data.linkId);

                if (data.name != null) {
                    tooltip.append(", Name: ");
                    tooltip.append(data.name);
                }

                tooltip.append(", Count: ");
                tooltip.append(realValue);
                tooltip.append(", Simulation: ");
                tooltip.append(simValue);

                // A point outside the axis range on either value goes into the red outlier series.
                // Both values are clamped into the range lowerLimit to upperLimit so that a zero,
                // for example, stays drawable on the log axes. With
                // hour 24, a sim of 0 and a real of 500 are drawn at (100, 500).
                if ((simValue < lowerLimit) || (simValue > upperLimit) || (realValue < lowerLimit)
                        || (realValue > upperLimit)) // outlier
                {
                    outliersTooltips.add(tooltip.toString());
                    outliersTableIndex.add(i);
                    outliers.add(Math.min(Math.max(simValue, lowerLimit), upperLimit),
                            Math.min(Math.max(realValue, lowerLimit), upperLimit));
                } else // points nice and within the axes
                {
                    seriesTooltips.add(tooltip.toString());
                    seriesTableIndex.add(i);
                    // Points inside the limits are added unclamped.
                    series.add(simValue, realValue);
                }

                // fill out table
                dataTable.getModel().setValueAt(data.linkId, i, 0);
                dataTable.getModel().setValueAt(realValue, i, 1);
                dataTable.getModel().setValueAt(simValue, i, 2);
            }
        }
        // Values were written with setValueAt, and the sorter does not re-sort on cell updates by
        // itself, so it is told that all rows changed.
        dataTable.getRowSorter().allRowsChanged(); // update sorter
        // Series 0 is always the normal points. The outlier series is added only when it has
        // points, so series index 1 exists only in that case, as both the renderer and the mouse
        // listener assume.
        dataset.removeAllSeries();
        dataset.addSeries(series);
        if (!outliers.isEmpty()) {
            dataset.addSeries(outliers);
        }

        // create the lines
        XYPlot plot = chart.getXYPlot();

        // create dataset with the lines
        DefaultXYDataset lines = new DefaultXYDataset();
        // Each array is {x values},{y values}. The 1x line is the diagonal. In the 2x line the
        // count is twice the simulation, running from (100, 200) to (100000, 200000) for the whole
        // day. The x/2 line is its mirror, with the count at half the simulation.
        lines.addSeries("1x", new double[][] { { lowerLimit, upperLimit }, { lowerLimit, upperLimit } });
        lines.addSeries("2x", new double[][] { { lowerLimit, upperLimit / 2.0 }, { lowerLimit * 2, upperLimit } });
        lines.addSeries("x/2", new double[][] { { lowerLimit * 2, upperLimit }, { lowerLimit, upperLimit / 2.0 } });

        // renderer for the lines
        XYLineAndShapeRenderer linesRenderer = new XYLineAndShapeRenderer(true, false);
        linesRenderer.setSeriesPaint(0, Color.BLACK);
        linesRenderer.setSeriesPaint(1, Color.BLACK);
        linesRenderer.setSeriesPaint(2, Color.BLACK);

        // The reference lines sit in dataset 1 with their own line-only renderer, and both are
        // replaced on every rebuild.
        plot.setDataset(1, lines);
        plot.setRenderer(1, linesRenderer);

        // renderer for the points
        XYToolTipGenerator tooltipGenerator = new XYToolTipGenerator() {

            @Override
            public String generateToolTip(XYDataset dataset, int series, int item) {
                // The generator closes over this rebuild's tooltip lists, which use the same item
                // order as the series.
                if (series == 0) {
                    return seriesTooltips.get(item);
                } else {
                    return outliersTooltips.get(item);
                }
            }

        };

        // Shapes only, with no lines joining the points.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesPaint(1, Color.RED);

        renderer.setSeriesShape(0, new Ellipse2D.Double(-1.5, -1.5, 3, 3));
        renderer.setSeriesShape(1, new Ellipse2D.Double(-1.5, -1.5, 3, 3));

        renderer.setSeriesToolTipGenerator(0, tooltipGenerator);
        renderer.setSeriesToolTipGenerator(1, tooltipGenerator);

        // update the data for the mouse listener
        mouseListener.setSeriesTableIndex(seriesTableIndex);
        mouseListener.setOutliersTableIndex(outliersTableIndex);

        plot.setRenderer(0, renderer);

        // Hour 5, for example, gives the title "Traffic Volumes 5-6".
        if (hour == 24) {
            chart.setTitle("Daily Traffic Volumes");
        } else {
            chart.setTitle("Traffic Volumes " + hour + "-" + (hour + 1));
        }

        // setRange fixes the current view, and the default auto range makes a zoom reset return to
        // the same limits.
        chart.getXYPlot().getDomainAxis().setRange(lowerLimit, upperLimit);
        chart.getXYPlot().getDomainAxis().setDefaultAutoRange(new Range(lowerLimit, upperLimit));
        chart.getXYPlot().getRangeAxis().setRange(lowerLimit, upperLimit);
        chart.getXYPlot().getRangeAxis().setDefaultAutoRange(new Range(lowerLimit, upperLimit));
    }

    @Override
    public void setScaleFactor(double scaleFactor) {
        // Takes effect at once if the chart exists; otherwise it is used at the first build.
        this.scaleFactor = scaleFactor;
        populateDataset();
    }

    @Override
    public ChartMouseListener getChartMouseListener() {
        return mouseListener;
    }

}
