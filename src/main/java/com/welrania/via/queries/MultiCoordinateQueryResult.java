/*
 * Draws a flat array of x,y pairs as circles, an open line, a filled area or any mix of these.
 * display reprojects each pair when a target transformation exists, draws the shape first and then
 * draws the points on top of it. The flags, colours and sizes are package-private so
 * MultiCoordinatePanel can change them between draws. Only the points colour goes through
 * saveStyle and loadStyle.
 */
package com.welrania.via.queries;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class MultiCoordinateQueryResult implements QueryResult, WithStyles
{
    final ViaModel model;
    /**
     * Stored as x0,y0,x1,y1,...; display and getName ignore an odd trailing value.
     */
    private final float[] xys;
    boolean showPoints = true;
    boolean showLine = false;
    boolean showArea = false;
    int pointsColor = ColorUtils.color2int(255, 128, 0, 255);
    int lineColor = ColorUtils.color2int(255, 128, 0, 255);
    /**
     * The same orange as the points and line, but with alpha 63, so the area stays mostly
     * transparent.
     */
    int areaColor = ColorUtils.color2int(255, 128, 0, 63);
    float pointsSize = 10;
    float lineWidth = 3;

    public MultiCoordinateQueryResult(ViaModel model, float[] xys)
    {
        this.model = model;
        this.xys = xys;
    }

    public void display(ViaDrawer drawer, float time)
    {
        PApplet g = drawer.getPGraphics();

        CoordinateTransformation ct = drawer.getPainter().getTargetCoordinateTransformation();
        if (ct != null) {
            drawer.getPainter().applyTargetCrs();
        }
        float zoomLevel = drawer.getPainter().getZoomLevel();

        // One shape serves both the line and the area; fill and stroke are switched on or off
        // independently.
        if (showLine || showArea) {
            if (showArea) {
                g.fill(areaColor);
            } else {
                g.noFill();
            }

            if (showLine) {
                g.strokeWeight(lineWidth / zoomLevel);
                g.stroke(lineColor);
            } else {
                g.noStroke();
            }

            g.beginShape();
            // The loop stops before the last index so the y index always stays in range: for
            // length 5, n is 4 and i takes 0 and 2, which draws two vertices.
            int n = xys.length - 1;
            for (int i = 0; i < n; i += 2) {
                float x = xys[i];
                float y = xys[i + 1];
                if (ct != null) {
                    Coordinate coord = new Coordinate();
                    ct.reproject(x, y, coord);
                    x = (float) coord.x;
                    y = (float) coord.y;
                }
                g.vertex(x, y);
            }
            // endShape is called without CLOSE, so the line does not return to the first point,
            // while a fill still covers the polygon.
            g.endShape();
        }

        if (showPoints) {
            // The circles use a fixed stroke weight of 3, independent of lineWidth, scaled by
            // zoom; pointsSize sets their diameter.
            g.strokeWeight(3 / zoomLevel);
            g.noFill();
            g.stroke(pointsColor);

            int n = xys.length - 1;
            for (int i = 0; i < n; i += 2) {
                float x = xys[i];
                float y = xys[i + 1];
                if (ct != null) {
                    Coordinate coord = new Coordinate();
                    ct.reproject(x, y, coord);
                    x = (float) coord.x;
                    y = (float) coord.y;
                }
                g.ellipse(x, y, pointsSize / zoomLevel, pointsSize / zoomLevel);
            }
        }
    }

    @Override
    public String getName()
    {
        // Integer division, so an array of 5 values is named "2 Coordinates".
        return (xys.length / 2) + " Coordinates";
    }

    public QueryObject getQueryObject()
    {
        return null;
    }

    public LinkedHashMap<String, QueryObject> getResultObjects()
    {
        return null;
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel()
    {
        return new MultiCoordinatePanel(this);
    }

    public void remove() {
    }

    public void saveStyle(Group style)
    {
        style.addParam("color", pointsColor);
    }

    public void loadStyle(Group style)
    {
        pointsColor = style.getIntParamValue("color");
        model.requestRedraw();
    }
}
