/*
 * Represents a query hit on several XY points. It draws an enlarged highlight symbol over each
 * point that is active at the displayed time, supplies a tree-table panel listing their
 * attributes, and exposes each point as a separate XyPointQueryObject. The points collection is
 * shared with the XyPointsQueryObject built in the constructor and with the panel, so all of them
 * see the same points.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.extensions.xyPlotter.query.XyPointsQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.Collection;
import java.util.LinkedHashMap;

import processing.core.PApplet;

/**
 * Query result for multiple xy
 *
 * One result metaobject here refers to a collection of points, which should be highlighted, and a panel containing
 * their attributes
 */
class MultiXyQueryResult implements QueryResult {

    private final Collection<XyPoint> points;

    private final XyLayer layer;

    /**
     * ARGB highlight colour, used for both the stroke and the symbol.
     */
    private final int color = 0xFFFFFF00;

    private final XyPointsQueryObject queryObject;

    MultiXyQueryResult(Collection<XyPoint> points, XyLayer layer) {
        this.points = points;
        this.layer = layer;
        this.queryObject = new XyPointsQueryObject(points);
    }

    @Override
    public void remove() {
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // Display highlights
        PApplet g = drawer.getPGraphics();
        // Switches drawing into the target coordinate system only when a transformation exists.
        if (drawer.getPainter().getTargetCoordinateTransformation() != null) {
            drawer.getPainter().applyTargetCrs();
        }
        final float zoomLevel = drawer.getPainter().getZoomLevel();

        // Dividing the stroke weight by zoom keeps it constant on screen.
        g.strokeWeight(3f / zoomLevel);
        g.noFill();
        g.stroke(color);
        for (final XyPoint originalPt : points) {
            // Determine start and end time for interpolated objects.
            final XyPoint p = layer.getPoint(originalPt.index(), time);
            // A missing point is skipped; the remaining points are still drawn for this frame.
            if (p == null) {
                continue;
            }

            final float startTime = p.startTime;
            final float endTime = p.endTime;
            // A NaN start or end leaves that side of the window open; outside the window the point
            // is not drawn this frame.
            if ((time >= startTime || Float.isNaN(startTime)) && (time <= endTime || Float.isNaN(endTime))) {
                // display point
                final float x = p.x;
                final float y = p.y;
                final float angle = p.angle;
                // The layer's displayed symbol size is scaled by the point's own size and then by
                // 1.2 so the highlight extends past the symbol: a base of 10 and a point size of
                // 0.5 give s = 5, drawn at 6.
                final float s = layer.getDisplayedSize(drawer, layer.getDisplaySettingsData().symbolGlobalSize,
                        layer.getDisplaySettingsData().symbolSizeScaleFactor,
                        layer.getDisplaySettingsData().symbolAbsoluteSize) * p.size;
                final SymbolPainter painter = p.painter;
                // Points without a symbol painter get no highlight.
                if (painter != null) {
                    painter.displaySymbol(drawer, x, y, s * 1.2f, color, false, angle);
                }
            }
        }
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        // A new panel is built and filled on every call.
        final MultiResultPanel panel = new MultiResultPanel(layer.getModel(), this);
        panel.setAttributes(points, layer, this);
        return panel;
    }

    @Override
    public String getName() {
        // Named after the first point's data coordinates, so the collection must not be empty; for
        // an empty one, next() throws NoSuchElementException.
        final XyDataPoint p = points.iterator().next().getDataPoint();
        return "XY " + DoubleUtils.format(p.getX()) + "/" + DoubleUtils.format(p.getY());
    }

    @Override
    public QueryObject getQueryObject() {
        return queryObject;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        final LinkedHashMap<String, QueryObject> objects = new LinkedHashMap<>();

        int i = 0;
        for (final XyPoint pt : points) {
            i++;
            // Keys run "Object 1", "Object 2" and so on in iteration order, matching the panel's
            // row labels; the LinkedHashMap keeps that order.
            objects.put("Object " + i, new XyPointQueryObject(pt, layer));
        }

        return objects;
    }
}
