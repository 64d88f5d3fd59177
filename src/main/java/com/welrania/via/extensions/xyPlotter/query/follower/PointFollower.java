/*
 * Keeps the map view following one XyPoint over time and can ring it with a highlight. On each
 * display call it looks the point up again in its layer by index at the current time and checks
 * that the time falls in the point's active window. When both coordinate systems are set, it
 * converts the position to model coordinates, then hands it to the configured path follower. The
 * settings panel reads and changes the highlight flag, colour and follower through the accessors.
 */
package com.welrania.via.extensions.xyPlotter.query.follower;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.followers.AgentPathFollower;
import com.welrania.via.queries.followers.KeepWithinAreaPathFollower;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;

/**
 * Layer query result to follow an {@link XyPoint}.
 */
public class PointFollower implements QueryResult {

    private final ViaModel model;

    private final XyLayer layer;

    private final XyPoint basePt;

    /**
     * Strategy that moves the view; it can be replaced through setPathFollower.
     */
    private AgentPathFollower follower = new KeepWithinAreaPathFollower();

    private boolean isHighlightPoint = true;

    /**
     * Highlight ring colour as an ARGB int, passed unchanged to the painter's stroke.
     */
    private int color = 0xFFFF8000;

    public PointFollower(ViaModel model, XyLayer layer, XyPoint pt) {
        this.model = model;
        this.layer = layer;
        this.basePt = pt;
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
            drawer.getPainter().applyTargetCrs();
        }

        // The point is fetched again by index, so the position for this time is used rather than
        // the one captured when the follower was created.
        XyPoint p = layer.getPoint(basePt.index(), time);
        // No point while the layer's display cache is rebuilt; nothing is followed this frame.
        if (p == null) {
            return;
        }
        float startTime = p.startTime;
        float endTime = p.endTime;
        // A NaN bound leaves that side open. With start 10 and end NaN, any time from 10 on
        // counts; with start 10 and end 20, time 25 does not, and neither the view nor the
        // highlight is updated.
        boolean hasCoord = ((time >= startTime || Float.isNaN(startTime))
                && (time <= endTime || Float.isNaN(endTime)));
        if (hasCoord) {
            double baseX = p.x;
            double baseY = p.y;

            /* Reproject if necessary */
            if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
                final CoordinateTransformation ct = drawer.getPainter().getTargetToModelCoordinateTransformation();
                // Writes into the shared coord field instead of allocating a Coordinate every
                // frame.
                ct.reproject(baseX, baseY, coord);
                baseX = coord.x;
                baseY = coord.y;
            }
            follower.updateView(model.getView(), time, (float) baseX, (float) baseY);

            if (isHighlightPoint) {
                final ViaPainter painter = drawer.getPainter();
                // Dividing by zoom keeps the ring's on-screen size fixed: at zoom 2 the weight is
                // 1.5 and the diameter 7.5 drawing units.
                painter.strokeWeight(3f / drawer.getPainter().getZoomLevel());
                painter.noFill();
                painter.stroke(color);
                painter.ellipse(p.x, p.y, 15f / drawer.getPainter().getZoomLevel(),
                        15f / drawer.getPainter().getZoomLevel());
            }
        }
    }

    // reused target for reprojected coordinates
    private final Coordinate coord = new Coordinate(0.0, 0.0);

    @Override
    public void remove() {

    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        return new PointFollowerSettingsPanel(this);
    }

    @Override
    public String getName() {
        // The point's group attribute value names the follower; a null value gives just "XY ".
        return "XY " + Objects.toString(basePt.getDataPoint().getAttribute(layer.getGroupAttributeIndex()), "");
    }

    @Override
    public QueryObject getQueryObject() {
        return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }

    boolean isHighlightPoint() {
        return isHighlightPoint;
    }

    void setHighlightPoint(boolean highlight) {
        this.isHighlightPoint = highlight;
    }

    void setPathFollower(AgentPathFollower follower) {
        this.follower = follower;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
