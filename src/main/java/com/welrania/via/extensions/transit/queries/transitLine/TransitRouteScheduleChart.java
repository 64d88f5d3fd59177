/*
 * Builds a route-time diagram for one transit route. Time in seconds is on the x axis and the stop
 * index along the route is on the y axis, with one series for the scheduled departures and one for
 * the simulated assignments. A companion table gets one column per departure. The constructor does
 * all the work; the getters return the built chart, table and settings panel. The checkboxes in
 * the settings panel switch each series' visibility on the shared chart.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.gui.ViaChartProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TransitRouteScheduleChart implements ViaChartProvider {

    private final Transit transit;
    private final TransitLine transitLine;
    private final TransitRoute transitRoute;
    private final ChartPanel chartPanel;
    private final JFreeChart chart;
    /**
     * categories[i] labels stop index i; the range-axis formatter uses it to name the y ticks.
     */
    private final String[] categories;
    private final JPanel settingsPanel;
    private final JTable dataTable;

    public TransitRouteScheduleChart(Transit transit, TransitLine transitLine, TransitRoute transitRoute) {
        this.transit = transit;
        this.transitLine = transitLine;
        this.transitRoute = transitRoute;

        int stopCount = this.transitRoute.getStops().size();
        // Row layout: row 0 holds the line and route ids, stop i's arrival sits in row 1+2i
        // (skipped for the first stop) and its departure in row 2+2i (skipped for the last). With
        // 3 stops that is rows 2, 3, 4 and 5, and row 1 stays blank in these columns.
        this.dataTable = new JTable(new CustomTableModel(stopCount * 2, 3)
                .columnNames(new String[] { "Stop Id", "Stop name", "dep/arr" }));
        this.dataTable.setValueAt(this.transitLine.getId().toString(), 0, 0);
        this.dataTable.setValueAt(this.transitRoute.getId().toString(), 0, 1);

        categories = new String[stopCount];
        int cnt = 0;
        for (TransitRouteStop stop : this.transitRoute.getStops()) {
            String name = stop.getStopFacility().getName();
            if (cnt != 0) {
                this.dataTable.setValueAt(stop.getStopFacility().getId().toString(), 1 + cnt * 2, 0);
                this.dataTable.setValueAt(name == null ? "" : name, 1 + cnt * 2, 1);
                this.dataTable.setValueAt("arr", 1 + cnt * 2, 2);
            }
            if (cnt != stopCount - 1) {
                this.dataTable.setValueAt(stop.getStopFacility().getId().toString(), 2 + cnt * 2, 0);
                this.dataTable.setValueAt(name == null ? "" : name, 2 + cnt * 2, 1);
                this.dataTable.setValueAt("dep", 2 + cnt * 2, 2);
            }

            categories[cnt] = TransitUtils.getStopAsString(stop.getStopFacility());
            cnt++;
        }

        final XYSeriesCollection dataset = new XYSeriesCollection();
        // autoSort false keeps insertion order so each trip's points connect in sequence, and
        // duplicates true lets equal times appear.
        final XYSeries targetValues = new XYSeries("Schedule", false, true);
        ArrayList<Object[]> targetColumns = new ArrayList<>();
        List<Departure> departures = new ArrayList<>();
        departures.addAll(this.transitRoute.getDepartures());
        // Sorting a copy orders the table columns by time without changing the route's own list.
        departures.sort((d1, d2) -> Double.compare(d1.getDepartureTime(), d2.getDepartureTime()));
        for (Departure d : departures) {
            // Entries line up with the table rows: [0] fills row 0, [1] holds the departure id
            // (also used as the column header), and stop i's times go to 1+2i and 2+2i.
            Object[] targetCol = new Object[stopCount * 2];
            targetColumns.add(targetCol);

            targetCol[0] = "scheduled";
            targetCol[1] = d.getId().toString();
            double departure = d.getDepartureTime();
            int count = 0;
            for (TransitRouteStop stop : this.transitRoute.getStops()) {
                double arrOffset = stop.getArrivalOffset();
                double depOffset = stop.getDepartureOffset();
                // Either missing offset falls back to the other; a stop with both undefined adds
                // no points and its cells stay null.
                if (Time.isUndefinedtime(arrOffset)) {
                    arrOffset = depOffset;
                }
                if (Time.isUndefinedtime(depOffset)) {
                    depOffset = arrOffset;
                }
                if (!Time.isUndefinedtime(depOffset)) {
                    // Two points at y=count draw the dwell as a horizontal segment; e.g. departure
                    // 28800 with offsets 300 and 330 gives (29100, i) and (29130, i).
                    targetValues.add(departure + arrOffset, count);
                    targetValues.add(departure + depOffset, count);

                    if (count != 0) {
                        targetCol[1 + 2*count] = Time.writeTime(departure + arrOffset);
                    }
                    if (count != stopCount - 1) {
                        targetCol[2 + 2*count] = Time.writeTime(departure + depOffset);
                    }
                }

                ++count;
            }
            // null value breaks the line between departures
            targetValues.add(0, null);
        }

        final XYSeries actualValues = new XYSeries("Simulation", false, true);
        ArrayList<Object[]> actualColumns = new ArrayList<>();
        // Simulated trips for this line and route, copied and sorted by departure time so the
        // columns appear in time order.
        List<TransitAssignment> assignments = new ArrayList<>(this.transit.getTransitAssignmentsForLineRoute(
                this.transitLine.getId(), this.transitRoute.getId()));
        assignments.sort((a1, a2) -> Double.compare(a1.departureTime, a2.departureTime));
        for (TransitAssignment ta : assignments) {
            Object[] actualCol = new Object[stopCount * 2];
            actualColumns.add(actualCol);

            actualCol[0] = "simulated";
            actualCol[1] = ta.departureId.toString();
            int count = 0;
            // Each stopData entry is placed at y=count in list order, using the same row scheme as
            // the schedule.
            for (TransitStopData stopData : ta.stopData) {
                actualValues.add(stopData.arrivalTime, count);
                actualValues.add(stopData.departureTime, count);

                if (count != 0) {
                    actualCol[1 + 2*count] = Time.writeTime(stopData.arrivalTime);
                }
                if (count != stopCount - 1) {
                    actualCol[2 + 2*count] = Time.writeTime(stopData.departureTime);
                }
                ++count;
            }
            actualValues.add(0, null);
        }


        dataset.addSeries(targetValues);
        dataset.addSeries(actualValues);

        // Legend on, tooltips and URLs off.
        this.chart = ChartFactory.createXYLineChart("Route-Time Diagram, Route = "
                + this.transitRoute.getId(), "time", "", dataset,
                PlotOrientation.VERTICAL, true, /*tooltips*/false, false);

        NumberAxis axis = (NumberAxis) ((XYPlot) this.chart.getPlot()).getDomainAxis();
        // Ticks every 3600 seconds, labelled in whole hours, with 6 minor ticks between them.
        axis.setTickUnit(new NumberTickUnit(3600, new MyTimeFormatter(), 6));
        axis = (NumberAxis) ((XYPlot) this.chart.getPlot()).getRangeAxis();
        // One tick per stop index, so each stop gets its name on the y axis.
        axis.setTickUnit(new NumberTickUnit(1, new MyCategoriesFormatter(this.categories)));

        this.chartPanel = new ChartPanel(this.chart);

        this.settingsPanel = new JPanel();
        final JCheckBox showSchedule = new JCheckBox("Schedule", true);
        final JCheckBox showSimulation = new JCheckBox("Simulation", true);
        this.settingsPanel.add(new JLabel("Show"));
        this.settingsPanel.add(showSchedule);
        this.settingsPanel.add(showSimulation);
        // Series 0 is the schedule and series 1 the simulation, matching the order they were added
        // to the dataset.
        showSchedule.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                XYPlot plot = (XYPlot)TransitRouteScheduleChart.this.chart.getPlot();
                XYItemRenderer renderer = plot.getRenderer();
                renderer.setSeriesVisible(0, showSchedule.isSelected());
            }});
        showSimulation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                XYPlot plot = (XYPlot)TransitRouteScheduleChart.this.chart.getPlot();
                XYItemRenderer renderer = plot.getRenderer();
                renderer.setSeriesVisible(1, showSimulation.isSelected());
            }});
        DefaultTableModel model = (DefaultTableModel)this.dataTable.getModel();
        for (Object[] col : targetColumns) {
           // Each array becomes a column headed by its departure id, its entries filling the rows
           // in order.
           model.addColumn(col[1], col);
        }

        // only add simulated columns that contain at least one time value
        for (Object[] col : actualColumns) {
            // Starting at 2 skips the label and id entries; break adds the column at most once.
            for (int i = 2; i < col.length; ++i) {
                if (col[i] != null) {
                    model.addColumn(col[1], col);
                    break;
                }
            }
        }
    }

    @Override
    public JFreeChart getChart() {
        return this.chart;
    }

    @Override
    public JTable getDataTable() {
        return this.dataTable;
    }

    @Override
    public JPanel getSettingsPanel() {
        return this.settingsPanel;
    }


    /**
     * Turns y tick values into stop labels; values outside the index range give empty text, and
     * the int cast truncates, so 1.5 shows stop 1.
     */
    private static class MyCategoriesFormatter extends NumberFormat {

        private final String[] categories;

        public MyCategoriesFormatter(String[] categories) {
            this.categories = categories;
        }

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            if (number < 0 || number >= this.categories.length) {
                return toAppendTo;
            }
            return toAppendTo.append(this.categories[(int)number]);
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            if (number < 0 || number >= this.categories.length) {
                return toAppendTo;
            }
            return toAppendTo.append(this.categories[(int)number]);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            // Returns null; the formatter is used only for display.
            return null;
        }
    }

    private static class MyTimeFormatter extends NumberFormat {

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            // Integer division turns seconds into whole hours: 7200 shows "2" and 5399 shows "1".
            return toAppendTo.append((int)number / 3600);
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return toAppendTo.append((int)number / 3600);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            return null;
        }
    }

}
