/*
 * Draws area shapes using the line and fill style from each shape's visual data, choosing a level
 * of detail from the shape's extent. The constructor derives size thresholds from the zoom level.
 * visit sets stroke and fill, then draws through ShapePainter either every coordinate, an
 * optimized outline or a plain rectangle.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.shapeFile.data.Rect;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer.ShapeVisualData;
import com.welrania.via.extensions.shapeFile.layer.ShapePainter;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;

public class AreaShapePainter extends AbstractShapePainter {

    private final Shapes shapes;
    private final float minDistance, fullDistance;
    private final float scale;

    public AreaShapePainter(ViaDrawer drawer, CoordinateTransformation ct, ShapeVisualData[] visualData, Shapes shapes,
                            float scale) {
        super(drawer, ct, visualData);
        this.shapes = shapes;
        if (ct == null)
            minDistance = 0.9f / drawer.getPainter().getZoomLevel();
        else {
            drawer.getPainter().applyBaseCrs();
            minDistance = 0.9f / drawer.getPainter().getZoomLevel();
            drawer.getPainter().applyTargetCrs();
        }
        fullDistance = 50 * minDistance;
        this.scale = scale;
    }

    public void visit(Shape s) {
        PApplet pg = drawer.getPGraphics();
        // Set draw style
        ShapeVisualData data = visualData[s.getIndex()];
        int lineColor = ColorUtils.applyTransparency(data.lineColor, data.lineTransparency);
        int areaColor = ColorUtils.applyTransparency(data.fillColor, data.fillTransparency);

        // When neither colour is visible, nothing is drawn and the graphics state is left as it
        // was.
        if (!ColorUtils.isVisible(lineColor) && !ColorUtils.isVisible(areaColor))
            return;

        if (ColorUtils.isVisible(lineColor))
            pg.stroke(lineColor);
        else
            pg.noStroke();

        if (ColorUtils.isVisible(areaColor))
            pg.fill(areaColor);
        else
            pg.noFill();

        float scaledSize = data.lineSize * scale;
        // Dividing by zoom keeps the stroke at a constant screen width: line size 2, scale 1.5 and
        // zoom 4 give 3 / 4 = 0.75.
        pg.strokeWeight(scaledSize / drawer.getPainter().getZoomLevel());

        // Shapes wider or taller than fullDistance are drawn with every coordinate, and so is any
        // shape while the painter disallows caching.
        Rect r = s.getExtent();
        float width = r.maxX - r.minX;
        float height = r.maxY - r.minY;

        // Is the shape large enough to appear strongly on screen
        if (width > fullDistance || height > fullDistance || !drawer.getPainter().getAllowCaching())
            ShapePainter.displayCoordinates(drawer, s.getCoordinates(), true, ct, coordinate);
        else {
            // Between the two thresholds, the optimized outline gets minDistance as its tolerance.
            // At zoom 3, minDistance is 0.3, so a 0.2 by 0.1 shape is drawn only as its extent
            // rectangle.
            if (width > minDistance || height > minDistance)
                ShapePainter.displayCoordinatesOptimized(drawer, s.getCoordinates(), true, ct, coordinate, minDistance);
            else // If extremely small, just draw colored rectangle
                ShapePainter.displayPatch(drawer, r, ct, coordinate);
        }
    }
}
