/*
 * Builds a step chart of passenger load over time for one or more transit stops. It collects the
 * stops' ids, asks the scenario transit utilities for a map from time in seconds to passenger
 * count, and adds each entry to one time series. A zero point is added at time 0 before the other
 * entries. The chart is then given a step renderer and a date axis.
 */
package com.welrania.via.extensions.transit.queries.stopLoad;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.gui.ViaChartProvider;
import com.welrania.via.utils.JFreeChartUtils;

import it.unimi.dsi.fastutil.doubles.Double2IntMap;

import java.awt.BasicStroke;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class StopLoadByTimeChart implements ViaChartProvider {

    private final JFreeChart jfreechart;

    public StopLoadByTimeChart(Transit transit, List<TransitStopFacility> stops) {
        TimeSeriesCollection dataset = new TimeSeriesCollection();

        // Reads the first stop unconditionally, so an empty list throws here. With four stops, for
        // example, the name becomes "Stop <first> and 3 more stops".
        String seriesName = "Stop " + TransitUtils.getStopAsString(stops.get(0));
        if (stops.size() == 2) {
            seriesName += " and " + TransitUtils.getStopAsString(stops.get(1));
        } else if (stops.size() > 2) {
            seriesName += " and " + (stops.size() - 1) + " more stops";
        }
        TimeSeries series = new TimeSeries(seriesName);

        // Collecting ids in a set means a stop listed twice is looked up only once.
        Set<Id> stopIds = new HashSet<>();
        for (TransitStopFacility stop : stops) {
            stopIds.add(stop.getId());
        }
        // Uses the fully qualified name because another class with the simple name TransitUtils is
        // already imported.
        Double2IntMap stopLoad = com.welrania.via.data.scenario.TransitUtils.getStopLoad(transit, stopIds);

        // Adds a baseline of zero passengers at time 0 so the step line starts from an empty stop.
        series.add(JFreeChartUtils.timeToSecond(0), 0);
        // JFreeChart's TimeSeries keeps its items sorted by period, so the map's iteration order
        // does not affect the plotted order.
        for (Double2IntMap.Entry e : stopLoad.double2IntEntrySet()) {
            series.add(JFreeChartUtils.timeToSecond(e.getDoubleKey()), e.getIntValue());
        }

        dataset.addSeries(series);

        jfreechart = ChartFactory.createXYLineChart("TransitStopLoadByTime",
            "Time", "# Passengers",
            dataset, PlotOrientation.VERTICAL,
            true, true, false);

        XYPlot plot = (XYPlot) jfreechart.getPlot();
        // A step renderer holds each load level flat until the next change. It also marks each
        // data point with a shape and gives it a tooltip.
        XYStepRenderer renderer = new XYStepRenderer();
        renderer.setDefaultShapesVisible(true);
        renderer.setSeriesStroke(0, new BasicStroke(2.0f));
        renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
        renderer.setDefaultEntityRadius(6);
        plot.setRenderer(renderer);

        // A DateAxis labels the x values, which timeToSecond built from seconds, as times instead
        // of raw numbers.
        plot.setDomainAxis(new DateAxis("Time"));
    }

    @Override
    public JFreeChart getChart() {
        return jfreechart;
    }

    /**
     * This chart provides no data table and no settings panel.
     */
    @Override
    public JTable getDataTable() {
        return null;
    }

    @Override
    public JPanel getSettingsPanel() {
        return null;
    }
}
