/*
 * Counts passengers alighting and boarding at a set of stop facilities and shows the counts as a
 * table and a stacked bar chart. The constructor builds both table models, the chart and a
 * settings panel. update() scans every transit leg once and files each boarding or alighting into
 * a DataPoint keyed by line, route, departure and route stop. It then fills either the
 * per-departure table or, when the settings panel asks for aggregation, time-binned rows plus the
 * chart. One JTable serves both views and has its model swapped, so the bar renderers are
 * reattached after each swap.
 */
package com.welrania.via.extensions.transit.queries.stopPassengers;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.utils.JFreeChartUtils;

import java.awt.Color;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;

public class StopPassengers
{
    private final Transit                      transit;
    private final TransitSchedule              schedule;
    private final List<TransitStopFacility>    stops;
    private final Set<Id>                      stopIds;
    private final SettingsPanel                settingsPanel;
    /**
     * Index of line id, then route id, then departure id, then route stop id, leading to a
     * DataPoint. Every boarding and alighting at the same stop call of one departure adds to one
     * shared DataPoint; update() fills it.
     */
    private final Map<Id, Map<Id, Map<Id, Map<TId<TransitRouteStop>, DataPoint>>>> data = new HashMap<>();
    /**
     * Holds the same DataPoints as data, in creation order until update() sorts them by departure
     * time; both views are built from this list.
     */
    private final List<DataPoint>              dataPoints = new ArrayList<>();
    private final DefaultTableModel            stopTableModel;
    private final DefaultTableModel            aggregationTableModel;
    /**
     * Shows either stopTableModel or aggregationTableModel, depending on the mode of the last
     * update().
     */
    private final JTable                       table;
    private final TimeTableXYDataset           chartData;
    private final JFreeChart                   chart;
    private final StackedXYBarRenderer         xysteprenderer;
    /**
     * Holds the renderer the table used for column 0 at construction, so count columns can be
     * switched back from bars to plain values.
     */
    private final TableCellRenderer            defaultCellRenderer;
    private final BarCellRenderer              alightingCellRenderer;
    private final BarCellRenderer              boardingCellRenderer;

    
    /**
     * Requires at least one stop, because the chart title reads the name of the first one. No
     * passenger data is read here; update() must be called before the table shows anything.
     */
    StopPassengers(Transit transit, TransitSchedule schedule, List<TransitStopFacility> stops)
    {
        this.transit = transit;
        this.schedule = schedule;
        this.stops = stops;
        
        // The set is only used for contains lookups against each leg's boarding and leaving stop
        // facility.
        if (stops.size() == 1)
            stopIds = Collections.singleton(stops.get(0).getId());
        else
        {
            stopIds = new HashSet<>();
            for (TransitStopFacility stop : this.stops)
                stopIds.add(stop.getId());
        }
        

        // Data table
        this.stopTableModel = new CustomTableModel(
                0, 8)
            .columnNames(new String[] {
                "Line",
                "Route",
                "Route Start",
                "Route End",
                "Arrival Time",
                "Departure Time",
                "# Alighting Pax",
                "# Boarding Pax"})
            .columnClasses(new Class[] {
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Integer.class,
                Integer.class})
            .makeReadOnly();
        // The table starts on the per-departure model, which has the eight columns whose indices
        // update() uses in non-aggregate mode.
        this.table = new JTable(stopTableModel);
        this.defaultCellRenderer = table.getCellRenderer(0, 0);
        this.alightingCellRenderer = new BarCellRenderer();
        this.boardingCellRenderer = new BarCellRenderer();
        
        
        this.aggregationTableModel = new CustomTableModel(
                0, 3)
            .columnNames(new String[] {
                "Time",
                "# Alighting Pax",
                "# Boarding Pax"})
            .columnClasses(new Class[] {
                String.class,
                Integer.class,
                Integer.class})
            .makeReadOnly();
        
        
        
        // chart
        this.chartData = new TimeTableXYDataset();
        DateAxis domainAxis = new DateAxis("Time", JFreeChartUtils.UTC, Locale.getDefault());
        domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
        domainAxis.setLowerMargin(0.01);
        domainAxis.setUpperMargin(0.01);
        NumberAxis rangeAxis = new NumberAxis("Passengers");
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setUpperMargin(0.1);

        // The two series are stacked within each time bin, and a zero margin lets each bar span
        // its whole bin.
        this.xysteprenderer = new StackedXYBarRenderer(0);
        xysteprenderer.setDrawBarOutline(false);
        xysteprenderer.setShadowVisible(false);
        xysteprenderer.setBarPainter(new StandardXYBarPainter());
        XYPlot xyplot = new XYPlot(chartData, domainAxis, rangeAxis, xysteprenderer);
        this.chart = new JFreeChart("Passengers at Stop " + stops.get(0).getName(), xyplot);
        // The default legend is replaced by a framed one on a white background below the plot.
        chart.removeLegend();
        chart.setTextAntiAlias(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        LegendTitle legend = new LegendTitle(xyplot);
        legend.setBackgroundPaint(Color.white);
        legend.setFrame(new BlockBorder());
        legend.setPosition(RectangleEdge.BOTTOM);
        chart.addSubtitle(legend);
 
        
        this.settingsPanel = new SettingsPanel(this);
        
    }

    
    
    /**
     * Rebuilds the shown table, and in aggregate mode the chart, from the current settings. Counts
     * are collected only while data is still empty, so later calls reuse them and only switch or
     * redraw the view.
     */
    public void update()
    {
        if (data.isEmpty())
        {
            // Extract stop data
            for (List<TransitLeg> tls : transit.getTransitLegs().values())
            {
                for (TransitLeg tl : tls)
                {
                    // A leg can count in both branches. Boarding is keyed by boarding time and
                    // alighting by the leg's end time; getDataPoint uses that time to find the
                    // vehicle's assignment at that moment.
                    if (stopIds.contains(tl.getBoardingStopFacilityId(transit)))
                    {
                        DataPoint pt = getDataPoint(tl.vehicleId, tl.boardingTime, tl.boardingStopId);
                        pt.paxBoarding++;
                    }
                    
                    if (stopIds.contains(tl.getLeavingStopFacilityId(transit)))
                    {
                        DataPoint pt = getDataPoint(tl.vehicleId, tl.endTime, tl.leavingStopId);
                        pt.paxAlighting++;
                    }
                }
            }
        }
        
        // Sorting puts per-departure rows in departure order; the binned totals do not depend on
        // order.
        dataPoints.sort((p1, p2) -> Double.compare(p1.departureTime, p2.departureTime));
        
        if (settingsPanel.isAggregate())
        {
            // Gives the bin width in seconds; stop times are divided by it to get bin indices.
            int binSize = settingsPanel.getTimeBin().seconds;
            aggregationTableModel.setRowCount(0);
            chartData.clear();
            // More than six columns means the per-departure model is still installed, so its bar
            // renderers on the count columns are reset first.
            if (table.getColumnCount() > 6)
            {
                table.getColumnModel().getColumn(6).setCellRenderer(defaultCellRenderer);
                table.getColumnModel().getColumn(7).setCellRenderer(defaultCellRenderer);
            }
            
            // Bins cover at least a full day of 86400 s and stretch to the latest arrival or
            // departure, so no bin index goes past the arrays.
            double maxTime = 86400;
            for (DataPoint pt : dataPoints)
            {
                if (pt.arrivalTime > maxTime)
                    maxTime = pt.arrivalTime;
                if (pt.departureTime > maxTime)
                    maxTime = pt.departureTime;
            }
            
            // With a 900 s bin and maxTime 86400, this gives 97 bins, shown as rows starting at
            // 00:00:00 in steps of 900; the last one holds a stop time of exactly maxTime.
            int binCount = (int) (maxTime / binSize) + 1;
            int[] arrivals = new int[binCount];
            int[] departures = new int[binCount];
            
            // Aggregate values
            for (DataPoint pt : dataPoints)
            {
                // Bin index is floor(time / binSize). With binSize 900, a stop time of 3600 lands
                // in bin 4, which is the first bin of the hour.
                arrivals[(int) (pt.arrivalTime / binSize)] += pt.paxAlighting;
                // Boardings are binned by departure time, while alightings above use arrival time.
                departures[(int)(pt.departureTime / binSize)] += pt.paxBoarding;
            }
            
            
            int maxAlighting = 0;
            int maxBoarding = 0;
            for (int i = 0; i < binCount; i++)
            {
                aggregationTableModel.addRow(new Object[] {
                        Time.writeTime(i * binSize),
                        Integer.valueOf(arrivals[i]),
                        Integer.valueOf(departures[i])});
                
                // Each chart period spans its bin in milliseconds. Bin 4 of 900 s runs from
                // 3,600,000 to 4,500,000 ms, which the axis reads as UTC.
                SimpleTimePeriod period = new SimpleTimePeriod(i * binSize * 1000L, (i + 1) * binSize * 1000L);
                chartData.add(period, Integer.valueOf(arrivals[i]), "Alighting");
                chartData.add(period, Integer.valueOf(departures[i]), "Boarding");
                
                // Tracks the largest bin count per column for the bar renderers.
                if (arrivals[i] > maxAlighting)
                    maxAlighting = arrivals[i];
                
                if (departures[i] > maxBoarding)
                    maxBoarding = departures[i];
            }
            
            // setModel rebuilds the table's columns from the new model, so renderers must be
            // attached after this call or they would be lost.
            table.setModel(aggregationTableModel);
            alightingCellRenderer.setMaxValue(maxAlighting);
            boardingCellRenderer.setMaxValue(maxBoarding);
            table.getColumnModel().getColumn(1).setCellRenderer(alightingCellRenderer);
            table.getColumnModel().getColumn(2).setCellRenderer(boardingCellRenderer);
        }
        else
        {
            stopTableModel.setRowCount(0);
            
            table.getColumnModel().getColumn(1).setCellRenderer(defaultCellRenderer);
            table.getColumnModel().getColumn(2).setCellRenderer(defaultCellRenderer);
            
            int maxAlighting = 0;
            int maxBoarding = 0;
            for (DataPoint pt : dataPoints)
            {
                // Route start and end names come from the first and last stop of the route in the
                // schedule.
                TransitLine line = schedule.getTransitLine(pt.lineId);
                TransitRoute route = line.getRoute(pt.routeId);
                List<TransitRouteStop> stops = route.getStops();
                
                stopTableModel.addRow(new Object[] {
                        pt.lineId.toString(),
                        pt.routeId.toString(),
                        TransitUtils.getStopName(stops.get(0).getStopFacility()),
                        TransitUtils.getStopName(stops.get(stops.size() - 1).getStopFacility()),
                        Time.writeTime(pt.arrivalTime),
                        Time.writeTime(pt.departureTime),
                        Integer.valueOf(pt.paxAlighting),
                        Integer.valueOf(pt.paxBoarding)});
                
                if (pt.paxAlighting > maxAlighting)
                    maxAlighting = pt.paxAlighting;
                
                if (pt.paxBoarding > maxBoarding)
                    maxBoarding = pt.paxBoarding;
            }
            
            table.setModel(stopTableModel);
            alightingCellRenderer.setMaxValue(maxAlighting);
            boardingCellRenderer.setMaxValue(maxBoarding);
            // Columns 6 and 7 hold the alighting and boarding counts of the per-departure model.
            table.getColumnModel().getColumn(6).setCellRenderer(alightingCellRenderer);
            table.getColumnModel().getColumn(7).setCellRenderer(boardingCellRenderer);
        }
        
    }
    
    

    /**
     * Returns the panel whose aggregate flag and time bin drive update().
     */
    public JPanel getSettingsPanel()
    {
        return settingsPanel;
    }

    
    public JTable getDataTable()
    {
        return table;
    }
    
    
    public JFreeChart getChart()
    {
        return chart;
    }


    /**
     * Finds or creates the DataPoint for the vehicle's assignment active at the given time and the
     * given route stop. A new DataPoint takes its arrival and departure times from the
     * assignment's stop data entry whose routeStopId is the identical object, compared with ==,
     * and is appended to dataPoints once. Later calls with the same keys return the existing one.
     */
    private DataPoint getDataPoint(Id vehicleId, double time, TId<TransitRouteStop> routeStopId)
    {
        TransitAssignment assignment = transit.getTransitAssignmentForVehicle(vehicleId, time);
        DataPoint pt = data.computeIfAbsent(assignment.lineId, id1 -> new HashMap<>())
            .computeIfAbsent(assignment.routeId, id2 -> new HashMap<>())
            .computeIfAbsent(assignment.departureId, id2 -> new HashMap<>())
            .computeIfAbsent(routeStopId, id3 -> {
                TransitStopData stopData = null;
                for (TransitStopData d : assignment.stopData)
                {
                    if (d.routeStopId == routeStopId)
                    {
                        stopData = d;
                        break;
                    }
                }
                
                DataPoint dataPoint = new DataPoint(assignment.lineId, assignment.routeId,
                        stopData.arrivalTime, stopData.departureTime);
                dataPoints.add(dataPoint);
                
                return dataPoint;
            });
        
        return pt;
    }
    
    
    
    
    /**
     * Describes one stop call of one departure, with its arrival and departure times in seconds,
     * as used by binning and Time.writeTime, plus passenger counts that grow as legs are scanned.
     */
    private static class DataPoint
    {
        final Id lineId;
        final Id routeId;
        final double arrivalTime;
        final double departureTime;
        int paxAlighting;
        int paxBoarding;
        
        
        
        public DataPoint(Id lineId, Id routeId, double arrivalTime, double departureTime)
        {
            this.lineId = lineId;
            this.routeId = routeId;
            this.arrivalTime = arrivalTime;
            this.departureTime = departureTime;
        }
        
    }
   
    
}
