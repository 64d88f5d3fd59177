/*
 * Computes pixel coordinates for a chart's two axes from the component size, the insets and the
 * space the tick labels need. The y axis sits to the right of the widest y label, and the x axis
 * sits one text line above the bottom inset. Label sizes are measured lazily with the Graphics2D
 * font metrics and cached until the labels or graphics change. setGraphics2D and both value
 * setters must therefore be called before any axis getter. Setters return this so calls can be
 * chained.
 */
package com.welrania.via.extensions.xyPlotter.query.timeline;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class ChartAreaHelper {
    private int width;
    private int height;

    private int insetTop = 0;
    private int insetLeft = 0;
    private int insetBottom = 0;
    private int insetRight = 0;

    private Font xAxisFont = null;
    private Font yAxisFont = null;

    private String[] xValues;
    private String[] yValues;

    private Graphics2D g;

    private boolean yAxisWidthValid = false;
    private int yAxisWidth = 0;

    private boolean xAxisHeightValid = false;
    private int xAxisHeight = 0;

    public ChartAreaHelper(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ChartAreaHelper setDimension(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ChartAreaHelper setInsets(int top, int right, int bottom, int left) {
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
        this.insetLeft = left;
        return this;
    }

    public ChartAreaHelper setGraphics2D(Graphics2D g) {
        this.g = g;
        // Only the cached y label width is cleared here; a cached x label height is kept until
        // setXAxisValues runs.
        yAxisWidthValid = false;
        return this;
    }

    public ChartAreaHelper setXAxisValues(Font font, String... xValues) {
        this.xValues = xValues;
        this.xAxisFont = font;
        xAxisHeightValid = false;
        return this;
    }

    public ChartAreaHelper setYAxisValues(Font font, String... yValues) {
        this.yValues = yValues;
        this.yAxisFont = font;
        yAxisWidthValid = false;
        return this;
    }

    /**
     * Returns the widest y label in pixels, e.g. labels "0" and "125" give the width of "125"; an
     * empty label array gives 0.
     */
    public int yAxis_labelWidth() {
        if (!yAxisWidthValid) {
            yAxisWidth = 0;
            FontMetrics fm = g.getFontMetrics(yAxisFont);
            for (String yLabel : yValues) {
                int yW = fm.stringWidth(yLabel);
                if (yW > yAxisWidth) {
                    yAxisWidth = yW;
                }
            }
            yAxisWidthValid = true;
        }
        return yAxisWidth;
    }

    public int xAxis_labelHeight() {
        if (!xAxisHeightValid) {
            FontMetrics fm = g.getFontMetrics(xAxisFont);
            // One line of text is ascent plus descent, so the result depends only on the font and
            // not on the label strings.
            xAxisHeight = fm.getAscent() + fm.getDescent();
            xAxisHeightValid = true;
        }
        return xAxisHeight;
    }

    public int xAxis_fromX() {
        return insetLeft + yAxis_labelWidth();
    }

    /**
     * The shared origin's y, e.g. height 200, bottom inset 10 and label height 15 give 175.
     */
    public int xAxis_fromY() {
        return height - insetBottom - xAxis_labelHeight();
    }

    public int xAxis_toX() {
        return width - insetRight;
    }

    /**
     * The x axis is horizontal, so it ends at the same y it starts at.
     */
    public int xAxis_toY() {
        return xAxis_fromY();
    }

    public int yAxis_fromX() {
        return xAxis_fromX();
    }

    public int yAxis_fromY() {
        return xAxis_fromY();
    }

    /**
     * The y axis is vertical and shares its x with the origin; it runs up to the top inset.
     */
    public int yAxis_toX() {
        return yAxis_fromX();
    }

    public int yAxis_toY() {
        return insetTop;
    }
}
