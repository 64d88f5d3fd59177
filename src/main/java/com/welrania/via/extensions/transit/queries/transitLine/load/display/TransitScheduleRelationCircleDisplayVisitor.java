/*
 * Draws a circle outline, optionally filled, at each distinct endpoint of the relations handed to
 * visit by a quadtree traversal. Each relation's from and to points go through visitCoordinate,
 * which skips points this instance has already drawn, reprojects the point with the coordinate
 * transformation into a reused scratch coordinate, and paints on the drawer's graphics. Radius,
 * stroke width and colours are taken from the display settings once, at construction.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.display;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.layers.AbstractDisplayVisitor;

import java.util.HashSet;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class TransitScheduleRelationCircleDisplayVisitor extends AbstractDisplayVisitor<Attribute, RelationPainter> implements VisualAreaQuadTree.Visitor<DisplayRelationData> {
    private final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;
    private final CoordinateTransformation ct;

    /**
     * Holds every endpoint drawn so far, so a stop shared by several relations gets only one
     * circle per visitor instance; duplicates are detected through Coord equality.
     */
    private final Set<Coord> visitedCoordinates = new HashSet<>();

    private final float radius;
    private final float strokeWidth;

    private final int lineColor;
    private final int fillColor;

    /**
     * Overwritten by each reprojection, so its value only holds until the next visitCoordinate
     * call.
     */
    private final Coordinate c = new Coordinate();

    public TransitScheduleRelationCircleDisplayVisitor(ViaDrawer drawer, AnalyzedTransitRoutesDisplaySettingsData displaySettingsData, CoordinateTransformation ct, float time) {
        super(drawer, null, time);

        this.displaySettingsData = displaySettingsData;
        this.ct = ct;

        // Both sizes are divided by the inherited zoomLevel; for example circleRadius 10 at
        // zoomLevel 2 gives a radius of 5 drawing units.
        this.radius = this.displaySettingsData.circleRadius / this.zoomLevel;
        this.strokeWidth = this.displaySettingsData.circleWidth / this.zoomLevel;

        this.lineColor = this.displaySettingsData.circleLineColor;
        this.fillColor = this.displaySettingsData.circleFillColor;
    }

    @Override
    public void visit(DisplayRelationData relationData) {
        // Returns before any endpoint is marked as visited, so nothing is recorded while circles
        // are disabled or the radius is zero.
        if (!displaySettingsData.drawCircle || displaySettingsData.circleRadius == 0) {
            return;
        }

        visitCoordinate(relationData.from());
        visitCoordinate(relationData.to());

    }

    private void visitCoordinate(Coord coordinate) {
        if (visitedCoordinates.contains(coordinate)) {
            return;
        }
        ct.reproject(coordinate.getX(), coordinate.getY(), c);

        PApplet painter = drawer.getPGraphics();

        // noFill is called right after the filled ellipse so the outline ellipse drawn next has no
        // fill.
        if (displaySettingsData.fillCircle) {
            painter.fill(fillColor);
            painter.ellipse((float) c.getX(), (float) c.getY(), radius * 2, radius * 2);
            painter.noFill();
        }

        painter.stroke(lineColor);
        painter.strokeWeight(strokeWidth);
        // The diameter is reduced by the stroke width because the stroke is centred on the edge;
        // radius 5 with stroke 1 gives a diameter of 9, and the stroke reaches out to 10.
        painter.ellipse((float) c.getX(), (float) c.getY(), radius * 2 - strokeWidth, radius * 2 - strokeWidth);

        // Clears the stroke so later drawing on the shared graphics does not inherit this outline.
        painter.noStroke();

        visitedCoordinates.add(coordinate);
    }

    /**
     * Looks the attribute up by name in the display settings.
     */
    public Attribute getAttributeByName(String attributeName) {
        Attribute attribute = displaySettingsData.getAttributeByName(attributeName);
        if (attribute == null) {
            return displaySettingsData.getAttributeByName(attributeName);
        }
        return attribute;
    }
}
