/*
 * Draws a scatter chart of one numeric attribute of an XY layer's points against their start time,
 * with min/max axis labels and a mouse crosshair. updateValues finds the value range over all
 * points, or only those whose ID attribute equals the chosen value. It stores the range with the
 * attribute indexes in an immutable data-settings object and notifies chart change listeners. It
 * runs at construction and on every TimelineSettings change. paint reads that snapshot, lays out
 * the axes through ChartAreaHelper and maps time and value linearly to pixels. The mouse handler
 * records the cursor and notifies listeners while the cursor is, or just was, over the plot area.
 */
package com.welrania.via.extensions.xyPlotter.query.timeline;

import com.welrania.scharts.api.AbstractSChart;
import com.welrania.scharts.api.SChartChangeEvent;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

public class TimelineSChart extends AbstractSChart {
    private final TimelineSettings settings;
    /**
     * paint returns early while this is null; updateValues replaces it as a whole, so paint always
     * reads one consistent set of values.
     */
    private TimelineSChartDataSettings dataSettings = null;
    private TimelineSChartSettings chartSettings = new TimelineSChartSettings();
    /**
     * The initial size is replaced on each paint by the real width and height.
     */
    private ChartAreaHelper helper = new ChartAreaHelper(300, 200);

    private boolean mouseInside = false;
    private int mouseX = 0;
    private int mouseY = 0;

    /**
     * Kept across paints; it turns false once a paint draws more than 10000 points and true again
     * after a paint with fewer.
     */
    private boolean useCircles = true;

    TimelineSChart(TimelineSettings settings) {
        this.settings = settings;
        this.settings.addChangeListener(this::updateValues);
        updateValues();

        TimelineMouseHandler mh = new TimelineMouseHandler();
        addMouseListener(mh);
        addMouseMotionListener(mh);
    }

    private void updateValues() {
        XyLayer layer = settings.getLayer();
        XyDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

        // If no point passes the filter, min stays positive infinity and max negative infinity.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        int timeAttributeIndex = displaySettingsData.getAttributeIndex(displaySettingsData.getStartTimeAttributeName());
        int valueAttributeIndex = displaySettingsData.getAttributeIndex(settings.getAttribute().getName());

        boolean isIdFiltering = settings.isIdFiltering();
        String idAttribute = isIdFiltering ? settings.getIdAttribute() : null;
        // -1 when not filtering; the index is then never read.
        int idAttributeIndex = isIdFiltering ? displaySettingsData.getAttributeIndex(idAttribute) : -1;
        String filteredId = settings.getIdValue();

        for (XyDataPoint pt : layer.getDataset().allPoints(layer.getDisplaySettingsData().getShownCoordinate())) {
            boolean useIt = true;
            if (isIdFiltering) {
                // A point without an ID value matches no ID.
                String id = Objects.toString(pt.getAttribute(idAttributeIndex), null);
                // Only exact string equality with the chosen ID keeps a point.
                useIt = filteredId.equals(id);
            }

            if (useIt) {
                // The chosen attribute's value must be a Number, or the cast fails.
                double value = ((Number) pt.getAttribute(valueAttributeIndex)).doubleValue();
                if (value > max) {
                    max = value;
                }
                if (value < min) {
                    min = value;
                }
            }
        }

        dataSettings = new TimelineSChartDataSettings(
                min, max, isIdFiltering, filteredId, idAttributeIndex,
                timeAttributeIndex, valueAttributeIndex);
        // Sent after the new snapshot is stored, so a paint triggered by it sees the new range.
        informChangeListeners(new SChartChangeEvent());
    }

    @Override
    public void paint(Graphics2D g, int width, int height) {
        TimelineSChartSettings s = chartSettings;

        TimelineSChartDataSettings ds = dataSettings;
        if (ds == null) {
            // no data available
            return;
        }

        XyLayer layer = settings.getLayer();

        // The font is taken from the first Graphics2D painted with and kept for all later paints.
        if (s.font == null) {
            s.font = g.getFont();
        }

        String yMin = DoubleUtils.format(ds.valueMin);
        String yMax = DoubleUtils.format(ds.valueMax);
        String xMin = Time.writeTime(layer.getMinTime(), Time.TimeFormat.HH_MM);
        String xMax = Time.writeTime(layer.getMaxTime(), Time.TimeFormat.HH_MM);

        helper.setDimension(width, height);
        helper.setInsets(s.insetTop, s.insetRight, s.insetBottom, s.insetLeft);

        // as setting the values like this modifies the width, we have to do it in the right order...
        helper.setGraphics2D(g);
        helper.setYAxisValues(s.font, yMin, yMax);
        helper.setXAxisValues(s.font, xMin, xMax);

        SwingUtils.enableAntiAliasing(g);

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        g.setColor(ColorUtils.int2color(settings.getPointColor()));

        // Plot height in pixels, e.g. origin y 175 and top inset 10 give 165.
        int availHeight = helper.yAxis_fromY() - helper.yAxis_toY();
        int availWidth = helper.xAxis_toX() - helper.xAxis_fromX();

        // Equal min and max would give an infinite or NaN scale, so a unit range is used then.
        double yScale = ds.valueMax == ds.valueMin ? availHeight : (availHeight) / (ds.valueMax - ds.valueMin);
        double minTime = layer.getMinTime();
        // Pixels per time unit, e.g. a width of 280 over a time span of 3600 gives about 0.078.
        double xScale = availWidth / (layer.getMaxTime() - minTime);

        float size = settings.getPointSize();
        float halfSize = size / 2;

        int cnt = 0;
        for (XyDataPoint pt : layer.getDataset().allPoints(layer.getDisplaySettingsData().getShownCoordinate())) {
            boolean useIt = true;
            if (ds.isIdFiltering) {
                String id = Objects.toString(pt.getAttribute(ds.idAttributeIndex), null);
                useIt = ds.filteredId.equals(id);
            }

            if (useIt) {
                cnt++;

                double time = ((Number) pt.getAttribute(ds.timeAttributeIndex)).doubleValue();
                double value = ((Number) pt.getAttribute(ds.valueAttributeIndex)).doubleValue();

                // Offsets from the origin; y is later subtracted from the origin's y because
                // screen y grows downward.
                double x = xScale * (time - minTime);
                double y = yScale * (value - ds.valueMin);

                // use rectangles after 10K points:
                if (cnt > 10000) {
                    // Within one paint the shape can switch mid-way, e.g. 15000 matching points
                    // starting with circles draw points 1 to 10000 as circles and the rest as
                    // rectangles.
                    useCircles = false;
                }

                if (useCircles) {
                    g.fill(new Ellipse2D.Float((float) helper.xAxis_fromX() + (float) x - halfSize, (float) helper.yAxis_fromY() - (float) y - halfSize, size, size));
                } else {
                    g.fill(new Rectangle2D.Float((float) helper.xAxis_fromX() + (float) x - halfSize, (float) helper.yAxis_fromY() - (float) y - halfSize, size, size));
                }
            }
        }

        // With exactly 10000 points neither branch changes the flag, so the previous shape stays.
        if (cnt < 10000) {
            // if we have fewer points again, use circles again:
            useCircles = true;
        }

        // Ascent of the graphics font at this point, used to place text one line below the x axis.
        final int xH = g.getFontMetrics().getAscent();

        if (mouseInside) {
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(mouseX, helper.yAxis_fromY(), mouseX, helper.yAxis_toY());
            g.drawLine(helper.xAxis_fromX(), mouseY, helper.xAxis_toX(), mouseY);

            // also write out current time and value:
            double xValue = (mouseX - helper.xAxis_fromX()) / xScale + minTime;
            // Inverts the x mapping to get the time under the cursor, e.g. 140 pixels right of the
            // origin at 0.078 pixels per unit is about 1800 units after minTime.
            g.drawString(Time.writeTime(xValue, Time.TimeFormat.HH_MM_SS), mouseX, helper.xAxis_toY() + xH);

            // Inverts the y mapping in the same way, measuring the cursor's height above the
            // origin.
            double yValue = (helper.yAxis_fromY() - mouseY) / yScale + ds.valueMin;
            String yv = DoubleUtils.format(yValue);
            int yvw = g.getFontMetrics().stringWidth(yv);
            g.drawString(yv, helper.yAxis_fromX() - yvw, mouseY);
        }

        g.setColor(Color.BLACK);
        g.setFont(s.font);
        // Axes and labels are drawn after the points and crosshair, so they stay on top.
        g.drawLine(helper.yAxis_fromX(), helper.yAxis_fromY(), helper.yAxis_toX(), helper.yAxis_toY());

        int yW = g.getFontMetrics().stringWidth(yMin);
        // Min labels are right-aligned just left of the y axis; yMax is shifted down by the ascent
        // so its top lines up with the top inset.
        g.drawString(yMin, helper.yAxis_fromX() - yW, helper.yAxis_fromY());

        yW = g.getFontMetrics().stringWidth(yMax);
        int yH = g.getFontMetrics().getAscent();
        g.drawString(yMax, helper.yAxis_toX() - yW, helper.yAxis_toY() + yH);

        g.drawLine(helper.xAxis_fromX(), helper.xAxis_fromY(), helper.xAxis_toX(), helper.xAxis_toY());
        g.drawString(xMin, helper.xAxis_fromX(), helper.xAxis_fromY() + xH);

        int xW = g.getFontMetrics().stringWidth(xMax);
        g.drawString(xMax, helper.xAxis_toX() - xW, helper.xAxis_toY() + xH);
    }

    /**
     * Motion, enter and exit events all go to checkMouseMove; clicks, presses and releases are
     * ignored.
     */
    private class TimelineMouseHandler implements MouseMotionListener, MouseListener {
        @Override
        public void mouseDragged(final MouseEvent e) {
            checkMouseMove(e);
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            checkMouseMove(e);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            checkMouseMove(e);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            checkMouseMove(e);
        }

        @Override
        public void mousePressed(final MouseEvent e) {
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
        }
    }

    private void checkMouseMove(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        // The plot bounds come from the helper as set up by the last paint.
        boolean isInside =
                x >= helper.xAxis_fromX() && x <= helper.xAxis_toX() &&
                        y >= helper.yAxis_toY() && y <= helper.yAxis_fromY();

        // Updates while inside, and once more on leaving so the crosshair is cleared; later events
        // outside are ignored until the cursor returns.
        if (isInside || mouseInside) {
            mouseX = x;
            mouseY = y;
            mouseInside = isInside;
            informChangeListeners(new SChartChangeEvent());
        }
    }

    /**
     * Mutable layout values read on each paint; font stays null until the first paint fills it.
     */
    public static class TimelineSChartSettings {
        int insetTop = 10;
        int insetRight = 10;
        int insetBottom = 10;
        int insetLeft = 10;

        Font font = null;
    }

    public static class TimelineSChartDataSettings {
        final double valueMin;
        final double valueMax;

        final boolean isIdFiltering;
        final String filteredId;
        final int idAttributeIndex;
        final int timeAttributeIndex;
        final int valueAttributeIndex;

        TimelineSChartDataSettings(double valueMin, double valueMax, boolean isFilteringId, String filteredId, int idAttributeIndex,
                                   int timeAttributeIndex, int valueAttributeIndex) {
            this.valueMin = valueMin;
            this.valueMax = valueMax;

            this.isIdFiltering = isFilteringId;
            this.filteredId = filteredId;
            this.idAttributeIndex = idAttributeIndex;
            this.timeAttributeIndex = timeAttributeIndex;
            this.valueAttributeIndex = valueAttributeIndex;
        }
    }
}
