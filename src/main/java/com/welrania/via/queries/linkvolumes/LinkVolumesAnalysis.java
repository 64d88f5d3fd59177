/*
 * Counts how many vehicles leave one network link in each minute, sums those counts into time
 * bins, and shows the result as a table and as a step-area chart over a date axis. The constructor
 * builds the table and chart once and fills them through update. Each setter changes one setting
 * and calls update again, which rebuilds the rows and replaces the single chart series. Scale
 * factor and bin size are kept in static fields, so a new instance starts from the last values
 * set.
 */
package com.welrania.via.queries.linkvolumes;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.utils.JFreeChartUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

class LinkVolumesAnalysis {

    /**
     * Shared by all instances: the setters write their value here, and the field initializers
     * below copy it into each new instance.
     */
    private static double LAST_SCALE_FACTOR = 1.0;
    private static int LAST_TIMEBIN_SIZE = 15;

    private final ViaModel model;
    private final NetworkLinkObject linkObject;
    private final Scenario scenario;
    
    private double scaleFactor = LAST_SCALE_FACTOR;
    private int timeBinSizeInMinutes = LAST_TIMEBIN_SIZE;
    /**
     * Infinite bounds mean no time filter; setTimeRange replaces both bounds, and update applies
     * only a bound that is finite.
     */
    private double minTime = Double.NEGATIVE_INFINITY;
    private double maxTime = Double.POSITIVE_INFINITY;

    private final CustomTableModel tableModel;
    private final JTable table;

    private final TimeSeriesCollection chartData;
    private final JFreeChart chart;
    
    private final LinkVolumesSettingsPanel settingsPanel;

    public LinkVolumesAnalysis(ViaModel model, NetworkLinkObject linkObject, Scenario scenario) {
        this.model = model;
        this.linkObject = linkObject;
        this.scenario = scenario;

        tableModel = new CustomTableModel(0, 2).columnNames(new String[] {"Time", "Volume"});
        table = new JTable(tableModel);

        chartData = new TimeSeriesCollection();
        chart = ChartFactory.createXYLineChart("Link Volumes " + linkObject.getLink().getId(), "Time", "# Vehicles",
                chartData, PlotOrientation.VERTICAL, true, true, false);

        XYPlot xyplot = (XYPlot) chart.getPlot();
        XYStepAreaRenderer xysteprenderer = new XYStepAreaRenderer();
        xysteprenderer.setSeriesStroke(0, new BasicStroke(2f));
        xysteprenderer.setSeriesPaint(0, Color.BLUE);
        xysteprenderer.setSeriesPaint(0, new CustomGradientPaint(Color.BLACK, Color.GRAY));
        xysteprenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
        xysteprenderer.setDefaultEntityRadius(6);
        xyplot.setRenderer(xysteprenderer);
        
        DateAxis axis = new DateAxis("Time");
        xyplot.setDomainAxis(axis);
        
        xyplot.setBackgroundPaint(Color.WHITE);
        chart.removeLegend();

        update();

        // Built after the chart and table are filled; its listeners call back into the setters
        // below.
        settingsPanel = new LinkVolumesSettingsPanel(this);
    }

    private void update() {
        // The minute window starts from the time model's current range, converted from seconds and
        // truncated; a finite filter bound can widen this window but never narrow it.
        int startMinute = (int)(model.timeModel().getCurrentMinTime() / 60f);
        int endMinute = (int)(model.timeModel().getCurrentMaxTime() / 60f);

        int minTimeBin = Integer.MIN_VALUE;
        int maxTimeBin = Integer.MAX_VALUE;
        if (Double.isFinite(minTime)) {
            int minMinute = (int)(minTime / 60);
            if (minMinute < startMinute)
                startMinute = minMinute;
            minTimeBin = minMinute / timeBinSizeInMinutes;
        }
        if (Double.isFinite(maxTime)) {
            int maxMinute = (int)(maxTime / 60);
            if (maxMinute > endMinute)
                endMinute = maxMinute;
            maxTimeBin = maxMinute / timeBinSizeInMinutes;
        }

        // One counter per minute, with both ends included: minutes 0 to 120 need 121 entries.
        int[] volumesPerMinute = new int[endMinute - startMinute + 1];

        Link link = linkObject.getLink();

        // Walks every link of every trip. A vehicle counts for the link when it moves on to the
        // next one, so its exit time is the enter time of the following link. A trip's last link
        // has no follower and is not counted.
        for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
            for (VehicleTrack.Trip trip : vehicle.getTrips()) {
                com.welrania.via.data.network.Link prevLink = null;
                boolean hasPrevLink = false;
                
                VehicleTrack.LinkIterator li = trip.getLinksIterator();
                while (li.hasNext()) {
                    li.next();
                    if (hasPrevLink && prevLink != null) {
                        if (((Object) prevLink.getId()).equals(link.getId())) {
                            float prevExitTime = li.linkEnterTime();
                            // The cast applies before the division, so 3725.5 seconds becomes 3725
                            // and then minute 62; exits outside the window are dropped by the
                            // range check.
                            int exitMinute = (int)prevExitTime / 60;
                            int index = exitMinute - startMinute;
                            if (index >= 0 && index < volumesPerMinute.length) {
                                volumesPerMinute[index]++;
                            }
                        }
                    }
                    prevLink = li.link();
                    hasPrevLink = true;
                }
            }
        }

        // Minutes are grouped by absolute bin number and then shifted so that index 0 is the bin
        // holding startMinute. With startMinute 50 and 15-minute bins, startTimeBin is 3, and
        // minute 62 (i = 12) falls in absolute bin 4, which is index 1.
        int startTimeBin = startMinute / timeBinSizeInMinutes;
        if (minTimeBin != Integer.MIN_VALUE)
            minTimeBin -= startTimeBin;
        if (maxTimeBin != Integer.MAX_VALUE)
            maxTimeBin -= startTimeBin;
        int endTimeBin = endMinute / timeBinSizeInMinutes;
        // Sized from the first to the last absolute bin, so every minute index maps inside it.
        int[] aggregatedVolumes = new int[endTimeBin - startTimeBin + 1];
        for (int i = 0; i < volumesPerMinute.length; ++i) {
            int timebin = ((i + startMinute) / timeBinSizeInMinutes - startTimeBin);
            aggregatedVolumes[timebin] += volumesPerMinute[i];
        }

        tableModel.setRowCount(0);
        for (int timebin = 0; timebin < aggregatedVolumes.length; ++timebin) {
            // Bins outside a finite filter are skipped; with no filter the bounds stay at the int
            // extremes and nothing is skipped.
            if (timebin < minTimeBin || timebin > maxTimeBin)
                continue;
            
            // Bin start in seconds: index 1 with startTimeBin 3 and 15-minute bins gives (1 + 3) *
            // 15 * 60 = 3600. The scale factor is applied only here, so the per-minute counts stay
            // whole numbers.
            double time = (timebin + startTimeBin) * timeBinSizeInMinutes * 60;
            tableModel.addRow(new Object[] {Time.writeTime(time), aggregatedVolumes[timebin] * scaleFactor});
        }

        TimeSeries series = new TimeSeries("Link Volumes");
        for (int timebin = 0; timebin < aggregatedVolumes.length; ++timebin) {
            if (timebin < minTimeBin || timebin > maxTimeBin)
                continue;

            double time = (timebin + startTimeBin) * timeBinSizeInMinutes * 60;
            Second second = JFreeChartUtils.timeToSecond(time);
            series.add(second, aggregatedVolumes[timebin] * scaleFactor);
        }
        
        // Replacing the series rather than adding another keeps the chart at a single series after
        // every recompute.
        chartData.removeAllSeries();
        chartData.addSeries(series);
    }


    public JTable getTable() {
        return table;
    }
    
    
    public JFreeChart getChart() {
        return chart;
    }
    
    
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }


    /**
     * Each setter stores its value, updates the shared default where there is one, and rebuilds
     * the table and chart immediately.
     */
    void setTimeBinSizeInMinutes(int timeBinSizeInMinutes) {
        this.timeBinSizeInMinutes = timeBinSizeInMinutes;
        LAST_TIMEBIN_SIZE = timeBinSizeInMinutes;
        update();
    }

    
    int getTimeBinSizeInMinutes() {
        return timeBinSizeInMinutes;
    }

    
    void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
        LAST_SCALE_FACTOR = scaleFactor;
        update();
    }
    
    
    double getScaleFactor() {
        return scaleFactor;
    }    

    
    void setTimeRange(double fromTime, double toTime) {
        minTime = fromTime;
        maxTime = toTime;
        update();
    }
    
    
    /**
     * Paints a vertical gradient from color1 at the top of each filled shape's bounds to color2 at
     * its bottom. The gradient is rebuilt for every paint context, so it spans each shape rather
     * than the whole plot.
     */
    private static class CustomGradientPaint implements Paint {

        private Color color1;
        private Color color2;

        public CustomGradientPaint(Color color1, Color color2) {
            this.color1 = color1;
            this.color2 = color2;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                      AffineTransform xform, RenderingHints hints) {
             float x1 = (float) userBounds.getX();
             float y1 = (float) userBounds.getY();
             float x2 = x1;
             float y2 = y1 + (float)userBounds.getHeight();
             GradientPaint painter = new GradientPaint(x1, y1, color1, x2, y2, color2);
             return painter.createContext(cm, deviceBounds, userBounds, xform, hints);
        }

        @Override
        public int getTransparency() {
            return Paint.OPAQUE;
        }
    }
}
