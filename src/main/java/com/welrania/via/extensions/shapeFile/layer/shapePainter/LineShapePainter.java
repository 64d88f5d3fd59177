/*
 * Draws line shapes as stroked polylines and places each shape's label along its parts. visit
 * applies the line colour and a zoom-scaled stroke weight, draws the vertices, then labels the
 * shape if it has label text. Drawing and labelling each have one version for raw coordinates and
 * one that reprojects every vertex through the transformation. A label is centred at the midpoint
 * of a part's length and rotated to the direction of the segment that holds that midpoint.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer.ShapeVisualData;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;

public class LineShapePainter extends AbstractShapePainter {

    private final float scale;
    /**
     * The painter used for text alignment, text measurement and the label transforms; the PApplet
     * locals named p in the drawing methods shadow it.
     */
    private final ViaPainter p;
    /**
     * A second scratch point, so the label code can hold two reprojected points at once.
     */
    protected final Coordinate coordinate2 = new Coordinate(0, 0);


    public LineShapePainter(ViaDrawer drawer, CoordinateTransformation ct, ShapeVisualData[] visualData, float scale) {
        super(drawer, ct, visualData);
        this.scale = scale;
        this.p = drawer.getPainter();
    }

    @Override
    public void visit(Shape s) {
        // Set draw style
        ShapeVisualData data = visualData[s.getIndex()];
        int argb = data.lineColor;
        float transparency = data.lineTransparency;
        int color = ColorUtils.applyTransparency(argb, transparency);
        float scaledSize = data.lineSize * scale;
        // An invisible colour or a zero scaled size skips the stroke, but the label step below
        // still runs.
        if (ColorUtils.isVisible(color) && scaledSize != 0) {
            drawer.getPGraphics().stroke(color, ColorUtils.getAlpha(color));
            drawer.getPGraphics().strokeWeight(scaledSize / drawer.getPainter().getZoomLevel());
            if (ct == null)
                displayCoordinates(s.getCoordinates());
            else
                displayCoordinates(s.getCoordinates(), ct);
        }


        if (data.label != null) {
            if (ct == null)
                displayLabel(s.getCoordinates(), data.label, data.labelColor, data.labelTransparency);
            else
                displayLabel(s.getCoordinates(), ct, data.label, data.labelColor, data.labelTransparency);
        }
    }

    private void displayCoordinates(final Shape.Coordinates cs[])
    {
        PApplet p = drawer.getPGraphics();
        // The vertices of every part go into a single shape and are read as x,y pairs from the
        // flat coordinate array.
        p.strokeJoin(PConstants.BEVEL);
        p.beginShape();
        for(final Shape.Coordinates c : cs){
            float [] xys = c.getCoordinates();
            int n = xys.length;
            for(int i = 0; i < n; i += 2)
                p.vertex(xys[i], xys[i + 1]);
        }
        p.endShape();
    }

    private void displayCoordinates(final Shape.Coordinates cs[], CoordinateTransformation ct)
    {
        PApplet p = drawer.getPGraphics();
        p.strokeJoin(PConstants.BEVEL);
        p.beginShape();
        for(final Shape.Coordinates c : cs) {
            float xys[] = c.getCoordinates();
            int n = xys.length;
            for (int i = 0; i < n; i += 2) {
                ct.reproject(xys[i], xys[i + 1], coordinate);
                p.vertex((float) coordinate.x, (float) coordinate.y);
            }
        }
        p.endShape();
    }

    private void displayLabel(final Shape.Coordinates cs[], String label, int color, float transparency) {
        p.textAlign(PConstants.CENTER);
        for (final Shape.Coordinates c : cs) {
            // Calculate length of line to find middle
            double length = 0;
            float xys[] = c.getCoordinates();
            // The straight distance from the first to the last vertex is compared with the label's
            // text width. A part too short for the label ends the loop, so neither it nor any
            // later part is labelled.
            float lineDx = xys[xys.length - 2] - xys[0];
            float lineDy = xys[xys.length - 1] - xys[1];
            float lineLength = (float) Math.sqrt(lineDx * lineDx + lineDy * lineDy);
            float labelWidth = p.textWidth(label);
            if(labelWidth > lineLength)
                break;
            int n = xys.length;
            // Sums the segment lengths over consecutive pairs; for example, (0,0),(3,4),(3,10)
            // gives 5 + 6 = 11.
            for (int i = 2; i < n; i += 2) {
                double dx = xys[i - 2] - xys[i];
                double dy = xys[i - 1] - xys[i + 1];
                length += Math.sqrt(dx * dx + dy * dy);
            }

            // Find middle segment and rotation
            double midPoint = length / 2;
            float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            float lenSoFar = 0, newLenSoFar = 0;
            n = xys.length;
            // Walks the segments until the running length reaches half the total, and lenSoFar
            // keeps the length before the crossing segment. In the example, midPoint is 5.5 and
            // the first segment ends at 5, so (3,4)-(3,10) is chosen with lenSoFar 5 and
            // newLenSoFar 11.
            for (int i = 2; i < n; i += 2) {
                double dx = xys[i - 2] - xys[i];
                double dy = xys[i - 1] - xys[i + 1];
                newLenSoFar += Math.sqrt(dx * dx + dy * dy);
                if(newLenSoFar >= midPoint) {
                    x0 = xys[i - 2];
                    y0 = xys[i - 1];
                    x1 = xys[i];
                    y1 = xys[i + 1];
                    break;
                }
                lenSoFar = newLenSoFar;
            }
            // factor is the share of the chosen segment that lies before the midpoint: (5.5 - 5) /
            // 6 ≈ 0.083, which gives the point (3, 4.5).
            double factor = (midPoint - lenSoFar) / (newLenSoFar - lenSoFar);
            float xm = (float) (x0 + factor * (x1 - x0));
            float ym = (float) (y0 + factor * (y1 - y0));

            float dx = x1 - x0;
            float dy = y1 - y0;
            float yOffset = 0;
            // dy is negated because the text is drawn with y flipped; the vertical example segment
            // gives atan2(-6, 0) = -π/2.
            float angle = (float) Math.atan2(-dy, dx);

            // Flipping y and translating to -ym puts the origin on the midpoint, and the rotation
            // then lines the centred text up with the segment.
            p.pushMatrix();
            p.scale(1, -1);
            p.translate(xm, -ym);
            p.rotate(angle);
            p.fill(ColorUtils.applyTransparency(color, transparency));
            p.text(label, 0, yOffset);
            p.noFill();
            p.popMatrix();
        }
    }

    private void displayLabel(final Shape.Coordinates cs[], CoordinateTransformation ct, String label, int color, float transparency) {
        p.textAlign(PConstants.CENTER);
        for(final Shape.Coordinates c : cs) {
            // Calculate length of line to find middle
            double length = 0;
            float xys[] = c.getCoordinates();
            // The projected end points go into the two scratch points, so the width check uses the
            // projected distance.
            ct.reproject(xys[0], xys[1], coordinate);
            ct.reproject(xys[xys.length-2], xys[xys.length-1], coordinate2);
            float lineDx = (float) (coordinate2.x - coordinate.x);
            float lineDy = (float) (coordinate2.y - coordinate.y);
            float lineLength = (float) Math.sqrt(lineDx * lineDx + lineDy * lineDy);
            float labelWidth = p.textWidth(label);
            if(labelWidth > lineLength)
                break;
            int n = xys.length;
            for (int i = 2; i < n; i += 2) {
                // Each step moves coordinate forward to the previous projected vertex, so every
                // segment is measured in projected space.
                ct.reproject(xys[i], xys[i+1], coordinate2);
                double dx = coordinate2.x - coordinate.x;
                double dy = coordinate2.y - coordinate.y;
                length += Math.sqrt(dx * dx + dy * dy);
                coordinate.x = coordinate2.x;
                coordinate.y = coordinate2.y;
            }

            // Find middle segment and rotation
            double midPoint = length / 2;
            float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            float lenSoFar = 0, newLenSoFar = 0;
            // The first loop left coordinate on the last vertex, so the first vertex is projected
            // again before the midpoint search.
            ct.reproject(xys[0], xys[1], coordinate);
            n = xys.length;
            for (int i = 2; i < n; i += 2) {
                ct.reproject(xys[i], xys[i+1], coordinate2);
                double dx = coordinate2.x - coordinate.x;
                double dy = coordinate2.y - coordinate.y;
                newLenSoFar += Math.sqrt(dx * dx + dy * dy);
                if(newLenSoFar >= midPoint) {
                    x0 = (float) coordinate.x;
                    y0 = (float) coordinate.y;
                    x1 = (float) coordinate2.x;
                    y1 = (float) coordinate2.y;
                    break;
                }
                lenSoFar = newLenSoFar;
                coordinate.x = coordinate2.x;
                coordinate.y = coordinate2.y;
            }
            double factor = (midPoint - lenSoFar) / (newLenSoFar - lenSoFar);
            float xm = (float)(x0 + factor * (x1 - x0));
            float ym = (float)(y0 + factor * (y1 - y0));

            float dx = x1 - x0;
            float dy = y1 - y0;
            float yOffset = 0;
            float angle = (float) Math.atan2(-dy, dx);

            p.pushMatrix();
            p.scale(1, -1);
            p.translate(xm, -ym);
            p.rotate(angle);
            p.fill(ColorUtils.applyTransparency(color, transparency));
            p.text(label, 0, yOffset);
            p.noFill();
            p.popMatrix();
        }
    }
}
