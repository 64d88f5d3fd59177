/*
 * Draws one point symbol per label of a label layer. The constructor copies the layer's symbol
 * scaling flags and fetches the option, colour, transparency, size and rotation settings into the
 * inherited lookup helpers. provideData turns those settings into per-label values on a
 * LabelDisplayVisitorData, and visit later reads them back from the same object to draw. So
 * provideData must run on a data object before visit does, or visit draws with unset values.
 */
package com.welrania.via.layers.labels.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.labels.LabelDisplaySettingsData;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.utils.colors.ColorUtils;

class SymbolDisplayVisitor extends AbstractDisplayVisitorDataProvider<SymbolPainter> {

    private final LabelDisplaySettingsData displaySettingsData;

    SymbolDisplayVisitor(ViaDrawer drawer, LabelLayer layer, float time, CoordinateTransformation ct) {
        super(drawer, layer, time, ct);
        this.displaySettingsData = layer.getDisplaySettingsData();

        scaleWithZoom = layer.getDisplaySettingsData().isSymbolScaleWithZoom();
        scaleWithZoomUseLowerLimit = layer.getDisplaySettingsData().isSymbolScaleWithZoomUseLowerLimit();
        scaleWithZoomLowerLimit = layer.getDisplaySettingsData().getSymbolScaleWithZoomLowerLimit();
        // When symbols scale with the zoom, the zoom level used is pinned to 1; otherwise it is
        // the view's current zoom level.
        usedZoomLevel = scaleWithZoom ? 1f : zoomLevel;

        fetchOptionData(layer.getDisplaySettingsData().symbolOptionGroup);
        fetchColorData(layer.getDisplaySettingsData().symbolColorGroup);
        fetchTransparencyData(layer.getDisplaySettingsData().symbolTransparencyGroup);
        fetchSizeData(layer.getDisplaySettingsData().symbolSizeGroup);
        fetchRotationData(layer.getDisplaySettingsData().symbolRotationGroup);
    }

    @Override
    public void provideData(LabelDisplayVisitorData data) {
        data.symbolColor = getColor(data.label);
        // A hidden symbol gets size 0 rather than being dropped here; visit then skips it through
        // its zero-size check.
        data.symbolSize = displaySettingsData.isShowSymbol() ? getSize(data.label) : 0f;
        data.symbolAngle = transformAngle(getAngle(data.label), displaySettingsData.getSymbolRotationSettings());
        data.symbolPainter = getOption(data.label);
    }

    @Override
    public void visit(LabelDisplayVisitorData data) {
        // A label is skipped, with nothing drawn and no reprojection done, when its colour is not
        // visible or its size is zero.
        int color = data.symbolColor;
        // TODO: leave this test here?
        if (!ColorUtils.isVisible(color))
            return;
        final float size = data.symbolSize;
        // TODO: leave this test here?
        if (size == 0f)
            return;
        final float angle = data.symbolAngle;

        final Label label = data.label;
        float drawX = (float) label.getX();
        float drawY = (float) label.getY();
        // Without a transformation, the label's own coordinates are drawn as they are; with one,
        // they are reprojected into the shared coordinate field and read back from it.
        if (ct != null) {
            ct.reproject(drawX, drawY, coordinate);
            drawX = (float) coordinate.x;
            drawY = (float) coordinate.y;
        }
        // The size is divided by zoomLevel before the painter gets it, so size 10 at zoom level 2
        // is passed on as 5.
        data.symbolPainter.displaySymbol(drawer, drawX, drawY, size / zoomLevel, color, false, angle);
    }
}
