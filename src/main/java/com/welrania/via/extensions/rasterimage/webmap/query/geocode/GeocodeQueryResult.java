/*
 * Holds one geocoded location and draws it as a ring on the map, reprojecting the stored x and y
 * when the painter has both a base and a target CRS. The marker color is shared mutable state:
 * SettingsPanel writes it from its controls, saveStyle and loadStyle persist it as a "color"
 * param, and display reads it on each redraw.
 */
package com.welrania.via.extensions.rasterimage.webmap.query.geocode;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class GeocodeQueryResult implements QueryResult, WithStyles {
    final ViaModel model;
    final String address;
    final float x;
    final float y;

    int color = ColorUtils.color2int(255,128,0,255);

    final String desc;

    public GeocodeQueryResult(ViaModel model, String address, float x, float y, String desc) {
        this.model = model;
        this.address = address;
        this.x = x;
        this.y = y;
        // Each comma and the spaces after it become a line break, so "Main St, Springfield" turns
        // into two lines in the settings text area; a null desc throws here.
        this.desc = desc.replaceAll(",\\s*", IOUtils.NATIVE_NEWLINE);
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // Identity by default, so without both CRS values the point is drawn at x and y unchanged.
        CoordinateTransformation transformation = new IdentityTransformation();
        if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
            transformation = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), drawer.getPainter().getTargetCrs().getDescription());
            drawer.getPainter().applyTargetCrs();
        }
        PApplet graphics = drawer.getPGraphics();
        float zoomLevel = drawer.getPainter().getZoomLevel();

        // Stroke width and diameter are divided by the zoom level, so the ring shrinks in map
        // units as zoom grows; at zoom 2 the stroke is 1.5 and the diameter 5.
        graphics.strokeWeight(3f/zoomLevel);
        graphics.noFill();
        graphics.stroke(color);
        if (transformation != null) {
            Coordinate c = new Coordinate();
            transformation.reproject(x,y,c);
            graphics.ellipse((float)c.x, (float)c.y, 10f/zoomLevel, 10f/zoomLevel);
        } else {
            graphics.ellipse(x, y, 10f/zoomLevel, 10f/zoomLevel);
        }
    }

    @Override
    public String getName() {
        return address;
    }

    /**
     * This result exposes no query object and no result objects; callers receive null from both.
     */
    @Override
    public QueryObject getQueryObject() {
        return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        return new SettingsPanel(this);
    }

    @Override
    public void remove() {

    }

    @Override
    public void saveStyle(Group style) {
        style.addParam("color", color);
    }

    @Override
    public void loadStyle(Group style) {
        // A redraw is requested so the loaded color shows at once.
        color = style.getIntParamValue("color");
        model.requestRedraw();
    }

}
