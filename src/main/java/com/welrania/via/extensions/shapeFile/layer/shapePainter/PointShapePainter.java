/*
 * Draws point shapes as symbols taken from each shape's style, with an optional label offset from
 * each symbol. visit resolves the symbol painter and colour, and it skips shapes that have no
 * style, an invisible fill or a zero point size. displayCoordinatesAsPoints then draws every x,y
 * pair, reprojecting it when a transformation is set.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer.ShapeVisualData;
import com.welrania.via.utils.colors.ColorUtils;

public class PointShapePainter extends AbstractShapePainter {
    private final float scale;

    public PointShapePainter(ViaDrawer drawer, CoordinateTransformation ct, ShapeVisualData[] visualData, float scale) {
        super(drawer, ct, visualData);
        this.scale = scale;
    }

    @Override
    public void visit(Shape s) {
        ShapeVisualData data = visualData[s.getIndex()];
        if (data.style == null) {
            return;
        }
        SymbolPainter painter = data.style.get();
        int argb = data.fillColor;
        float transparency = data.fillTransparency;
        int color = ColorUtils.applyTransparency(argb, transparency);
        // The size is divided by zoom here and multiplied by scale for each point: point size 10,
        // zoom 2 and scale 1.5 give 10 / 2 * 1.5 = 7.5.
        if (ColorUtils.isVisible(color) && data.pointSize != 0)
            displayCoordinatesAsPoints(s.getCoordinates(), data.pointSize / drawer.getPainter().getZoomLevel(), color, data.label, data.labelColor, data.labelTransparency, painter);
    }

    private void displayCoordinatesAsPoints(final Shape.Coordinates[] cs, float size, int color, String label, int labelColor, float labelTransparency, SymbolPainter painter) {
        for (final Shape.Coordinates c : cs) {
            float[] xys = c.getCoordinates();
            int n = xys.length;
            for (int i = 0; i < n; i += 2) {
                float s = size * scale;
                float x = xys[i];
                float y = xys[i + 1];
                if (ct != null) {
                    // x and y are replaced by the projected values, so the symbol and its label
                    // share one position.
                    ct.reproject(x, y, coordinate);
                    x = (float) coordinate.x;
                    y = (float) coordinate.y;
                }
                painter.displaySymbol(drawer, x, y, s, color, false, 0);
                if (label != null) {
                    drawer.getPGraphics()
                            .pushMatrix();
                    drawer.getPGraphics()
                            .noStroke();
                    drawer.getPGraphics()
                            .fill(ColorUtils.applyTransparency(labelColor, labelTransparency));
                    drawer.getPGraphics()
                            .scale(1, -1);
                    // In the flipped system, -y - s/1.8 places the label s/1.8 from the symbol
                    // centre along y, which is about 4.2 for s = 7.5.
                    drawer.getPGraphics().text(label, x, -y - s / 1.8f);
                    drawer.getPGraphics().popMatrix();
                }
            }
        }
    }
}
