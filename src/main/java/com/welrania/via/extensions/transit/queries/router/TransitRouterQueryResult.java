/*
 * Draws a transit route found by the RAPTOR router onto the map, and supplies a settings panel
 * that lists the route's parts. display makes three passes over one shared PApplet: yellow lines
 * for each transit leg, small yellow circles at each leg's boarding and alighting stop, then
 * larger cyan circles at the query's start and end coordinates. Every point goes through one
 * reused Coordinate and a transformation from the painter's base CRS to its target CRS. When
 * either CRS is missing, an identity transformation is used instead.
 */
package com.welrania.via.extensions.transit.queries.router;

import com.welrania.mistam.pt.analysis.raptor.RaptorRoute;
import com.welrania.mistam.pt.analysis.raptor.RaptorRoute.RoutePart;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

/**
 * This is the actual result that is displayed on the map ("the result visualized"), the details are shown in results
 * window.
 */
public class TransitRouterQueryResult implements QueryResult {

    private final ViaModel model;

    private final TransitSchedule schedule;

    private final RaptorRoute route;

    private final Coord startCoord;

    private final Coord endCoord;

    /**
     * Only stores the references it is given, so the route and coordinates must already be set
     * when display is first called.
     */
    TransitRouterQueryResult(ViaModel model, TransitSchedule schedule, RaptorRoute route, Coord startCoord, Coord endCoord) {
        this.model = model;
        this.schedule = schedule;
        this.route = route;
        this.startCoord = startCoord;
        this.endCoord = endCoord;
    }

    /**
     * Nothing is held beyond the final fields, so removal has nothing to release.
     */
    @Override
    public void remove() {

    }

    /**
     * Writes the result into the given Coordinate and returns that same object rather than
     * allocating one. This lets display reuse a single instance for every point. With a null
     * transformation the raw x and y are left in place.
     */
    private Coordinate transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
        coord.x = x;
        coord.y = y;
        if (ct != null) {
            ct.reproject(x, y, coord);
        }
        return coord;
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // Starting from identity means the transformation is never null below. It is replaced only
        // when both CRS values are known.
        CoordinateTransformation transformation = new IdentityTransformation();
        Coordinate coordinate = new Coordinate(0, 0);
        if (drawer.getPainter().getBaseCrs()!=null && drawer.getPainter().getTargetCrs()!=null) {
            transformation = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), drawer.getPainter().getTargetCrs().getDescription());
            // The painter is switched to its target CRS only in the same case where a real
            // transformation was built, so coordinates and painter stay consistent.
            drawer.getPainter().applyTargetCrs();
        }

        PApplet app = drawer.getPGraphics();
        NetworkLayer network = model.getLayer(NetworkLayer.class);

        // Sizes are divided by the zoom level, so at zoom level 3 the leg lines get a weight of
        // 1.0 and at zoom level 1.5 a weight of 2.0.
        float weight = 3f / drawer.getPainter().getZoomLevel();
        app.strokeWeight(weight);
        app.stroke(255, 255, 0);

        // Route parts without a transit route have no line to follow, so this pass skips them.
        for (RoutePart part : route.getParts()) {
            if (part.route==null) {
                continue;
            }
            TransitHelper.drawTransitRoute(drawer, part.route, part.fromStop, part.toStop, network, transformation, coordinate);
        }

        weight = 2f / drawer.getPainter().getZoomLevel();

        float radius = 7f / drawer.getPainter().getZoomLevel();

        app.strokeWeight(weight);
        app.stroke(255, 255, 0);
        app.fill(255, 255, 0);

        // A second loop runs after all lines are drawn so that the stop circles are painted on top
        // of them. A stop shared by two consecutive legs is drawn twice at the same spot.
        for (RoutePart part : route.getParts()) {
            if (part.route==null) {
                continue;
            }
            TransitStopFacility fromStop = part.fromStop;
            TransitStopFacility toStop = part.toStop;
            Coord coord;
            coord = fromStop.getCoord();
            transformIfNeeded(transformation, coord.getX(), coord.getY(), coordinate);
            app.ellipse((float) coordinate.x, (float) coordinate.y, radius, radius);
            coord = toStop.getCoord();
            transformIfNeeded(transformation, coord.getX(), coord.getY(), coordinate);
            app.ellipse((float) coordinate.x, (float) coordinate.y, radius, radius);
        }

        weight = 3f / drawer.getPainter().getZoomLevel();
        radius = 8f / drawer.getPainter().getZoomLevel();
        app.strokeWeight(weight);
        app.stroke(255, 255, 0);
        // Start and end markers use a cyan fill and a slightly larger radius of 8 so they stand
        // out from the yellow stop circles.
        app.fill(0, 255, 255);
        transformIfNeeded(transformation, startCoord.getX(), startCoord.getY(), coordinate);
        app.ellipse((float) coordinate.x, (float) coordinate.y, radius, radius);
        transformIfNeeded(transformation, endCoord.getX(), endCoord.getY(), coordinate);
        app.ellipse((float) coordinate.x, (float) coordinate.y, radius, radius);

        // This red fill stays set on the shared graphics after the method returns.
        app.fill(255, 0, 0);
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        // Unlike display, this adds a row for every route part, including parts without a transit
        // route.
        QueryResultPanel panel = new QueryResultPanel();
        for (RoutePart part : route.getParts()) {
            panel.addRow(part);
        }
        return panel;
    }

    @Override
    public String getName() {
        return "Transit Route";
    }

    @Override
    public QueryObject getQueryObject() {
        return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }
}
