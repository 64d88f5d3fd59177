/*
 * Draws the text label of one transit stop per visit, at the stop's coordinate, reprojected when a
 * transformation is given. The constructor reads the layer's display settings once. It turns the
 * colour and transparency groups into an attribute plus numeric or discrete mappings, builds the
 * font, and sets text and rectangle state on p. Each visit then picks the colour, applies the
 * transparency and draws the text with an optional background box. Visits rely on the font, text
 * size and alignment set in the constructor, since visit does not set them again.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PConstants;
import processing.core.PFont;

class TransitStopLabelDisplayVisitor extends StopDisplayVisitor<LabelPosition> {

    /**
     * Kept so that visit can check showStopLabels on every call, not only when the visitor is
     * built.
     */
    private final TransitScheduleDisplaySettingsData displaySettingsData;
    /**
     * Builds the label text from the stop text group; the two lambdas read a numeric or a discrete
     * stop attribute by casting to the matching attribute type.
     */
    private final TransitLabelProvider stopLabelProvider;

    /**
     * In visit the numeric mapping is tried first, then the discrete one, and the fixed default is
     * used when neither is set; the attribute is cast to match the mapping chosen.
     */
    private final Attribute stopLabelColorAttribute;
    private final Attribute stopLabelTransparencyAttribute;
    private final DiscreteColorMapping discreteColorMapping;
    private final NumericColorMapping numericColorMapping;
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;

    private final int defaultStopLabelColor;
    private final double defaultStopLabelTransparency;
    private final float defaultStopLabelFontSize;
    private final String defaultStopLabelFont;

    /**
     * fontHeight and fontSpacer are in drawing units, already divided by the zoom divisor chosen
     * in the constructor, so visit can add them to positions directly.
     */
    private final PFont font;
    private final float fontHeight;
    private final float fontSpacer;

    /**
     * Worked out once in the constructor; when false, visit draws no label at all for this
     * visitor.
     */
    private final boolean labelsVisible;
    private final boolean labelScaleWithZoom;
    private final boolean labelScaleWithZoomUseLowerLimit;
    private final boolean hasBackground;
    private final int backgroundColor;
    private final float labelScaleWithZoomLowerLimit;


    TransitStopLabelDisplayVisitor(ViaDrawer drawer, TransitScheduleLayer layer,
            CoordinateTransformation ct, float time) {
        super(drawer, layer, ct, time);

        this.displaySettingsData = layer.displaySettingsData;

        ColorGroup colorGroup = layer.displaySettingsData.stopLabelColorGroup;
        FloatGroup transparencyGroup = layer.displaySettingsData.stopLabelTransparencyGroup;
        FontGroup fontGroup = layer.displaySettingsData.stopLabelFontGroup;

        this.defaultStopLabelColor = colorGroup.colorFixed;
        this.defaultStopLabelTransparency = transparencyGroup.floatFixed;
        this.defaultStopLabelFont = fontGroup.fontName;
        this.defaultStopLabelFontSize = fontGroup.fontSize;

        this.stopLabelProvider =
                new TransitLabelProvider<TransitStopFacility>(layer.displaySettingsData.stopLabelTextGroup, layer.stopAttributes(),
                        (attribute, s, t) -> ((NumericTransitStopAttribute) attribute).getValue(s, t),
                        (attribute, s, t) -> ((DiscreteTransitStopAttribute) attribute).getValue(s, t));

        this.labelScaleWithZoom = layer.displaySettingsData.labelScaleWithZoom;
        this.labelScaleWithZoomUseLowerLimit = layer.displaySettingsData.labelScaleWithZoomUseLowerLimit;
        this.labelScaleWithZoomLowerLimit = layer.displaySettingsData.labelScaleWithZoomLowerLimit;

        AbstractDisplayVisitor.ColorData<Attribute> cd = getColorGroupData(colorGroup);
        this.stopLabelColorAttribute = cd.attribute;
        this.discreteColorMapping = cd.discreteColorMapping;
        this.numericColorMapping = cd.numericColorMapping;

        // A background box is drawn only when the background selector is of FIXED type; its colour
        // is read either way.
        this.hasBackground = layer.displaySettingsData.stopLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
        this.backgroundColor = layer.displaySettingsData.stopLabelBackgroundColorGroup.colorFixed;

        AbstractDisplayVisitor.FloatData<Attribute> fd = getFloatGroupData(transparencyGroup);
        this.stopLabelTransparencyAttribute = fd.attribute;
        this.discreteTransparencyMapping = fd.discreteFloatMapping;
        this.numericTransparencyMapping = fd.numericFloatMapping;

        // The divisor is 1 when labels scale with zoom and zoomLevel otherwise; e.g. fontSize 12
        // and zoomLevel 2 give text size 6, spacer 1 and stroke weight 1.
        float usedZoomLevel = 1;
        if (!this.labelScaleWithZoom) {
            usedZoomLevel = this.zoomLevel;
        }

        float fontSize = this.defaultStopLabelFontSize;
        String fontName = this.defaultStopLabelFont;
        // With no font name set, the painter's preferred font is used, and both cases are passed
        // through the best-match lookup.
        if (fontName == null) {
            fontName = drawer.getPainter().getPreferences().getFontname();
        }
        fontName = FontUtils.getBestFontMatch(fontName);
        font = drawer.getPainter().createFont(fontName, fontSize);
        // ascent() is scaled by the font size to get a height, then divided by the same zoom
        // divisor as the text size.
        fontHeight = font.ascent() * font.getSize() / usedZoomLevel;
        fontSpacer = 2 / usedZoomLevel;


        p.textFont(font);
        p.textSize(fontSize / usedZoomLevel);
        p.textAlign(PConstants.CENTER);

        p.strokeWeight(2 / usedZoomLevel);
        p.rectMode(PConstants.CORNER);
        p.noStroke();

        // Labels are hidden only when they scale with zoom, the lower limit is on and
        // fontSize*zoomLevel falls below it; e.g. size 10 at zoom 0.5 gives 5, below a limit of 6,
        // so nothing is drawn.
        this.labelsVisible = !this.labelScaleWithZoom || !this.labelScaleWithZoomUseLowerLimit
                || fontSize * this.zoomLevel >= this.labelScaleWithZoomLowerLimit;
    }


    /**
     * Null stops are ignored; a facility size of 0 places the label only fontHeight plus spacer
     * away from the stop point.
     */
    @Override
    public void visit(TransitStopFacility stop) {
        if (stop == null) {
            return;
        }
        visit(stop, 0);
    }

    /**
     * facilitySize is added to the label's offset from the stop point.
     */
    void visit(TransitStopFacility stop, float facilitySize) {
        if (!this.displaySettingsData.showStopLabels) {
            return;
        }

        if (!this.labelsVisible) {
            return;
        }

        // A null text means there is nothing to show for this stop at this time.
        final String stopText = this.stopLabelProvider.get(stop, this.time);
        if (stopText == null) {
            return;
        }

        float x = (float) stop.getCoord().getX();
        float y = (float) stop.getCoord().getY();
        // With no transformation the stop's own coordinate is used; otherwise the shared
        // coordinate object receives the reprojected point.
        if (ct != null) {
            ct.reproject(x, y, coordinate);
            x = (float) coordinate.x;
            y = (float) coordinate.y;
        }
        // The fixed default colour applies unless a numeric or discrete colour mapping exists.
        int c = this.defaultStopLabelColor;
        if (this.numericColorMapping != null) {
            c = this.numericColorMapping
                    .getColor(((NumericTransitStopAttribute) this.stopLabelColorAttribute).getValue(stop, this.time));
            this.p.stroke(c);
        } else if (this.discreteColorMapping != null) {
            c = this.discreteColorMapping
                    .getColor(((DiscreteTransitStopAttribute) this.stopLabelColorAttribute).getValue(stop, this.time));
        }

        // Transparency is always applied: from the numeric mapping, else from the discrete one,
        // else the fixed default value.
        if (this.numericTransparencyMapping != null) {
            float t = this.numericTransparencyMapping.getValue(
                    ((NumericTransitStopAttribute) this.stopLabelTransparencyAttribute).getValue(stop, this.time));
            c = ColorUtils.applyTransparency(c, t);
        } else if (this.discreteTransparencyMapping != null) {
            float t = this.discreteTransparencyMapping.getValue(
                    ((DiscreteTransitStopAttribute) this.stopLabelTransparencyAttribute).getValue(stop, this.time));
            c = ColorUtils.applyTransparency(c, t);
        } else {
            c = ColorUtils.applyTransparency(c, (float) this.defaultStopLabelTransparency);
        }

        // E.g. fontHeight 9, spacer 2 and facilitySize 0 give an offset of 11.
        final float offset = this.fontHeight  + this.fontSpacer + facilitySize;
        p.pushMatrix();
        // The y-flip keeps the text upright; translating by -y undoes the flip for the origin, so
        // the baseline at offset ends up at model y minus offset.
        p.scale(1, -1);
        p.translate(x, -y);
        // The box is textWidth + 4/zoomLevel wide and fontHeight + 6/zoomLevel high, centred
        // horizontally and shifted up by fontHeight/2.4 to cover the glyphs above the baseline.
        if (this.hasBackground) {
            p.noStroke();
            p.fill(this.backgroundColor);
            float textWidth = p.textWidth(stopText);
            float rectWidth = textWidth + 4 / this.zoomLevel;
            float rectHeight = this.fontHeight + 6 / this.zoomLevel;
            p.rect(-rectWidth / 2, offset - this.fontHeight / 2.4f - rectHeight / 2, rectWidth, rectHeight);
        }
        p.stroke(c);
        // Processing colours text with the fill colour, so fill must be set to c before text().
        p.fill(c);
        p.text(stopText, 0, offset);
        // Restores the matrix so that the next label starts from the untransformed state.
        p.popMatrix();
    }
}
