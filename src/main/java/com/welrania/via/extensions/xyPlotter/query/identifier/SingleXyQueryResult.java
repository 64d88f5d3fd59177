/*
 * Highlights a queried XY point in the map view, together with any other points listed in
 * sameGroupPts, and keeps open settings panels in step with it. display draws a symbol 1.2 times
 * the normal size, in the highlight color, for each group index that resolves at the given time.
 * It then draws one for the point itself, but only when its start/end range covers that time. When
 * the per-time lookup returns a different point object, display pushes it to every panel made by
 * createSettingsPanel. getName and getQueryObject use the point captured at construction, not the
 * per-time lookup.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PApplet;

/**
 * This class handles the info about a selected point. It also contains a set <code>sameGroupPts</code>
 * that contains other points that should be highlighted too, e.g. if the
 * user has many query results from the same group, we want to show them all, not only
 * the last one.
 *
 */
class SingleXyQueryResult implements QueryResult {
    private final XyPoint pt;
    private final XyLayer layer;
    private final int color = 0xffffff00;
    /**
     * Indexes that display looks up through layer.getPoint at the current time; when empty, only
     * pt is outlined.
     */
    final IntSet sameGroupPts = new IntSet();
    /**
     * The point last passed to the panels, compared by reference so the panels update only when
     * layer.getPoint returns a different object.
     */
    private XyPoint currentPt = null;
    /**
     * Iteration in updatePanels runs over a snapshot of this copy-on-write list, so panels added
     * or removed during it do not disturb the loop.
     */
    private List<SingleResultPanel> panels = new CopyOnWriteArrayList<>();

    SingleXyQueryResult(final XyPoint pt, final XyLayer layer) {
        this.pt = pt;
        this.layer = layer;
    }

    @Override
    public void remove() {
    }

    @Override
    public void display(final ViaDrawer drawer, final float time) {
        PApplet g = drawer.getPGraphics();
        // The points below are drawn in the painter's current coordinate system; this switches it
        // to the target CRS only when a target transformation exists.
        if (drawer.getPainter().getTargetCoordinateTransformation() != null) {
            drawer.getPainter().applyTargetCrs();
        }

        float zoomLevel = drawer.getPainter().getZoomLevel();
        // The weight shrinks as the zoom grows, e.g. zoom 2 gives 1.5 and zoom 0.5 gives 6.
        g.strokeWeight(3f / zoomLevel);
        g.noFill();
        g.stroke(color);

        if (!sameGroupPts.isEmpty()) {
            IntSet.IntIterator iter = sameGroupPts.iterator();
            while (iter.hasNext()) {
                final int index = iter.next();
                // This local shadows the field pt for the rest of the loop.
                XyPoint pt = layer.getPoint(index, time);
                // Points missing at this time or without a painter have nothing to outline and are skipped.
                if (pt == null || pt.painter == null) {
                    continue;
                }

                final float angle = pt.angle;
                float s = layer.getDisplayedSize(
                        drawer,
                        layer.getDisplaySettingsData().symbolGlobalSize,
                        layer.getDisplaySettingsData().symbolSizeScaleFactor,
                        layer.getDisplaySettingsData().symbolAbsoluteSize);
                s *= pt.size;
                g.fill(color);
                SymbolPainter painter = pt.painter;
                // Drawn at 1.2 times the displayed symbol size, so the outline is 20% larger than
                // the normal symbol.
                painter.displaySymbol(drawer, pt.x, pt.y, s * 1.2f, color, false, angle);
            }
        }

        // The main point is looked up again by index for this time; when it is absent, display
        // returns early and the panels are not updated.
        XyPoint p = layer.getPoint(pt.index(), time);
        if (p == null) {
            return;
        }

        final float startTime = p.startTime;
        final float endTime = p.endTime;

        // do not show if it is off the time range:
        if (!((time >= startTime || Float.isNaN(startTime)) && (time <= endTime || Float.isNaN(endTime)))) {
            return;
        }

        final float x = p.x;
        final float y = p.y;
        final float angle = p.angle;

        float s = layer.getDisplayedSize(
                drawer,
                layer.getDisplaySettingsData().symbolGlobalSize,
                layer.getDisplaySettingsData().symbolSizeScaleFactor,
                layer.getDisplaySettingsData().symbolAbsoluteSize);

        s *= p.size;
        SymbolPainter painter = p.painter;
        if (painter != null) {
            painter.displaySymbol(drawer, x, y, s * 1.2f, color, false, angle);
        }

        if (currentPt != p) {
            currentPt = p;
            updatePanels(currentPt);
        }
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        // Each panel stays registered and keeps receiving updates until disposeSettingsPanel
        // removes it.
        SingleResultPanel panel = new SingleResultPanel(layer.getModel(), this);

        panel.setAttributes(pt, layer, this);
        panels.add(panel);
        return panel;
    }

    private void updatePanels(XyPoint pt) {
        for (SingleResultPanel panel : panels) {
            panel.updateData(pt);
        }
    }

    void disposeSettingsPanel(SingleResultPanel panel) {
        panels.remove(panel);
    }

    @Override
    public String getName() {
        XyDataPoint p = pt.getDataPoint();

        // for time-dependent points of a group we show the group ID:
        if (layer.getDisplaySettingsData().isTimeDependent() && layer.getGroupAttributeIndex() >= 0) {
            return "XY " + Objects.toString(p.getAttribute(layer.getGroupAttributeIndex()), "");
        }

        return "XY " + DoubleUtils.format(p.getX()) + "/" + DoubleUtils.format(p.getY());
    }

    @Override
    public QueryObject getQueryObject() {
        return new XyPointQueryObject(pt, layer);
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }
}
