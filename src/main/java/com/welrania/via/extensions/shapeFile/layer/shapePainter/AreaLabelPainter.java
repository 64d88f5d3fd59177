/*
 * Draws a text label at interior points of area shapes that appear large on screen. The
 * constructor turns the zoom level into a size threshold, and visit skips any shape whose extent
 * is within it. For a shape with a label, the text is drawn once per geometry of the shape's
 * multipolygon, then once more at the interior point of its polygon. Both passes flip the y axis
 * and reproject each point when a transformation is set.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.shapeFile.data.Rect;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer.ShapeVisualData;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.TopologyException;

public class AreaLabelPainter extends AbstractShapePainter {

    private final Shapes shapes;
    private final float minDistance, fullDistance;
    private final float scale;

    public AreaLabelPainter(ViaDrawer drawer, CoordinateTransformation ct, ShapeVisualData[] visualData, Shapes shapes,
                            float scale) {
        super(drawer, ct, visualData);
        this.shapes = shapes;
        // minDistance is 0.9 divided by the zoom level. With a transformation, the zoom is read
        // while the base CRS is applied, and the target CRS is applied again afterwards.
        if (ct == null)
            minDistance = 0.9f / drawer.getPainter().getZoomLevel();
        else {
            drawer.getPainter().applyBaseCrs();
            minDistance = 0.9f / drawer.getPainter().getZoomLevel();
            drawer.getPainter().applyTargetCrs();
        }
        // A shape is labelled only if its extent is wider or taller than 50 times minDistance; at
        // zoom 3 that is 0.9 / 3 * 50 = 15 units.
        fullDistance = 50 * minDistance;
        this.scale = scale;
    }

    public void visit(Shape s) {
        Rect r = s.getExtent();
        float width = r.maxX - r.minX;
        float height = r.maxY - r.minY;

        if (width > fullDistance || height > fullDistance) {
            ShapeVisualData data = visualData[s.getIndex()];
            String label = data.label;
            // Records whether pushMatrix ran, so the catch block pops only a matrix this pass
            // pushed and the matrix stack stays balanced.
            boolean matrixPushed = false;
            if (label != null) {
                try {
                    MultiPolygon mp = shapes.getMultiPolygon(s);
                    if (mp != null) {
                        drawer.getPGraphics().pushMatrix();
                        matrixPushed = true;
                        drawer.getPGraphics().fill(
                                ColorUtils.applyTransparency(data.labelColor, data.labelTransparency));
                        // With y flipped, text is drawn at -y so it lands at the point's own
                        // position while the glyphs stay upright.
                        drawer.getPGraphics().scale(1, -1);
                        for (int n = 0; n < mp.getNumGeometries(); ++n) {
                            Point point = mp.getGeometryN(n).getInteriorPoint();
                            if (ct != null) {
                                ct.reproject(point.getX(), point.getY(), coordinate);
                                drawer.getPGraphics().text(label, (float) coordinate.x, (float) -coordinate.y);
                            }
                            else
                                drawer.getPGraphics().text(label, (float) point.getX(), (float) -point.getY());
                        }
                        drawer.getPGraphics().popMatrix();
                        matrixPushed = false;
                    }
                } catch (IllegalArgumentException | TopologyException e) {
                    // Restore the matrix if the geometry failed while drawing
                    if (matrixPushed) {
                        drawer.getPGraphics().popMatrix();
                        matrixPushed = false;
                    }
                }

                // This pass runs whether the multipolygon pass drew, found nothing or threw, and
                // it uses the same colour and y flip for the single polygon.
                Polygon p = shapes.getPolygon(s);
                if (p != null) {
                    drawer.getPGraphics().pushMatrix();
                    drawer.getPGraphics().fill(ColorUtils.applyTransparency(data.labelColor, data.labelTransparency));
                    drawer.getPGraphics().scale(1, -1);
                    Point point = p.getInteriorPoint();
                    if (ct != null) {
                        ct.reproject(point.getX(), point.getY(), coordinate);
                        drawer.getPGraphics().text(label, (float) coordinate.x, (float) -coordinate.y);
                    } else
                        drawer.getPGraphics().text(label, (float) point.getX(), (float) -point.getY());
                    drawer.getPGraphics().popMatrix();
                }
            }
        }
    }
}
