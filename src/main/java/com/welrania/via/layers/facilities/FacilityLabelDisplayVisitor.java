/*
 * Draws a text label beneath each facility. The constructor copies the label color, background,
 * transparency and font settings. It also copies the facility size group, so that each label can
 * be offset by the size of its symbol. It creates the font once and sets the text font, text size,
 * center alignment, no stroke and centered rectangle mode on p, so visit only has to set the
 * stroke and fill for each facility. It also decides whether labels should show at the current
 * zoom; that result is fixed for the visitor's lifetime and is read through getLabelsVisisble.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.providers.LabelProvider;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;
import processing.core.PFont;

class FacilityLabelDisplayVisitor extends DisplayVisitor {

    private final float sizeFactor;
    private final LabelProvider facilityLabelProvider;
    private final Attribute facilityLabelColorAttribute, facilityLabelTransparencyAttribute, facilitySizeAttribute;
    private final DiscreteColorMapping discreteColorMapping;
    private final NumericColorMapping numericColorMapping;
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;
    private final NumericFloatMapping numericSizeMapping;
    private final DiscreteFloatMapping discreteSizeMapping;
    private final int defaultFacilityLabelColor;
    private final double defaultFacilityLabelTransparency;
    private final float defaultFacilitySize;
    private final float fontSize;
    private final PFont font;
    private final boolean labelsVisible;
    private final boolean hasBackground;
    private final int backgroundColor;


	FacilityLabelDisplayVisitor(ViaDrawer drawer, FacilitiesLayerImpl layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		// For example, scale 2 and zoom 4 give sizeFactor 0.5, so a facility size of 10 becomes 5
		// in visit.
		sizeFactor = layer.displaySettingsData.scale / zoomLevel; // scale' = scale / zoom
		ColorGroup colorGroup = layer.displaySettingsData.facilityLabelColorGroup;
		ColorGroup backgroundColorGroup = layer.displaySettingsData.facilityLabelBackgroundColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.facilityLabelTransparencyGroup;
		FloatGroup sizeGroup = layer.displaySettingsData.facilitySizeGroup;
		FontGroup fontGroup = layer.displaySettingsData.facilityLabelFontGroup;

		defaultFacilityLabelColor = colorGroup.colorFixed;
		defaultFacilityLabelTransparency = transparencyGroup.floatFixed;
        String defaultFacilityLabelFont = fontGroup.fontName;
        float defaultFacilityLabelFontSize = fontGroup.fontSize;
		defaultFacilitySize = sizeGroup.floatFixed;

		// The label provider turns a facility id and a time into the label text, based on the text
		// group and the layer's attributes.
		facilityLabelProvider = new LabelProvider(layer.displaySettingsData.facilityLabelTextGroup, layer.getAttributesManager());

        boolean labelScaleWithZoom = layer.displaySettingsData.labelScaleWithZoom;
        boolean labelScaleWithZoomUseLowerLimit = layer.displaySettingsData.labelScaleWithZoomUseLowerLimit;
        float labelScaleWithZoomLowerLimit = layer.displaySettingsData.labelScaleWithZoomLowerLimit;

        AbstractDisplayVisitor.ColorData<Attribute> colorData = getColorGroupData(colorGroup);
		this.facilityLabelColorAttribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		AbstractDisplayVisitor.FloatData<Attribute> floatData = getFloatGroupData(transparencyGroup);
		this.facilityLabelTransparencyAttribute = floatData.attribute;
		this.discreteTransparencyMapping = floatData.discreteFloatMapping;
		this.numericTransparencyMapping = floatData.numericFloatMapping;

        floatData = getFloatGroupData(sizeGroup);
        this.facilitySizeAttribute = floatData.attribute;
        this.discreteSizeMapping = floatData.discreteFloatMapping;
        this.numericSizeMapping = floatData.numericFloatMapping;

        // When labels scale with zoom, usedZoomLevel is 1 and the text size stays at fontSize.
        // Otherwise the text size is divided by zoom; for example, 12 at zoom 2 gives 6.
        float usedZoomLevel = (labelScaleWithZoom) ? 1.0f : zoomLevel;

        fontSize = defaultFacilityLabelFontSize;
        String fontName = defaultFacilityLabelFont;
        // A null font name in the settings falls back to the preferences' font name, and either
        // name is then replaced by the closest available font.
        if (fontName == null) {
            fontName = drawer.getPainter().getPreferences().getFontname();
        }
        fontName = FontUtils.getBestFontMatch(fontName);
        // The font is created at the unscaled fontSize, and the zoom adjustment is applied through
        // textSize below.
        font = drawer.getPainter().createFont(fontName, fontSize);

        // A background is drawn only for the FIXED property type. Its color is read in every case,
        // but it is only used when hasBackground is true.
        hasBackground = (backgroundColorGroup.type == SelectorGroup.PropertyType.FIXED);
        backgroundColor = backgroundColorGroup.colorFixed;


        p.textFont(font);
        p.textSize(fontSize / usedZoomLevel);
        p.textAlign(PApplet.CENTER);
        p.noStroke();
        p.rectMode(PApplet.CENTER);

        // Labels are hidden only when they scale with zoom, the lower limit is enabled, and
        // fontSize * zoomLevel falls below the limit. For example, fontSize 10 at zoom 0.5 gives
        // 5, which is below a limit of 8, so labels are hidden.
        labelsVisible = (!labelScaleWithZoom) || (!labelScaleWithZoomUseLowerLimit) || (fontSize * zoomLevel >= labelScaleWithZoomLowerLimit);;
	}

	/**
	 * Returns the visibility computed in the constructor; visiting facilities does not change it.
	 */
	boolean getLabelsVisisble() {
	    return labelsVisible;
	}

	@Override
	public void visit(Facility facility) {
		String value = facilityLabelProvider.get(facility.getId(), time);

		float x = (float)facility.getX();
		float y = (float)facility.getY();

		if (ct != null) {
			ct.reproject(x, y, coordinate);
			x = (float)coordinate.x;
			y = (float)coordinate.y;
		}

        // determine color
        int c = defaultFacilityLabelColor;
        // A numeric color mapping takes precedence over a discrete one. The stroke set in this
        // branch is overwritten by the later stroke call with the final color.
        if (numericColorMapping != null) {
            c = numericColorMapping.getColor(((NumericAttribute) facilityLabelColorAttribute).getValue(facility.getId(), 0.0f));
            p.stroke(c);
        } else if (discreteColorMapping != null) {
            c = discreteColorMapping.getColor(((DiscreteAttribute) facilityLabelColorAttribute).getValue(facility.getId(), 0.0f));
        }

        // determine transparency
        if (numericTransparencyMapping != null) {
            float t = numericTransparencyMapping.getValue(((NumericAttribute) facilityLabelTransparencyAttribute).getValue(facility.getId(), 0.0f));
            c = ColorUtils.applyTransparency(c, t);
        } else if (discreteTransparencyMapping != null) {
            float t = discreteTransparencyMapping.getValue(((DiscreteAttribute) facilityLabelTransparencyAttribute).getValue(facility.getId(), 0.0f));
            c = ColorUtils.applyTransparency(c, t);
        } else {
            c = ColorUtils.applyTransparency(c, (float) defaultFacilityLabelTransparency);
        }

        // Stroke and fill both take the final color, with transparency applied, before the label
        // is drawn.
        p.stroke(c);
        p.fill(c);

        // determine size
        float facilitySize = defaultFacilitySize;
        // As for symbols, the size source is chosen by the attribute's runtime type, and a null
        // attribute keeps the fixed size.
        if (facilitySizeAttribute instanceof NumericAttribute) {
            facilitySize = numericSizeMapping.getValue(((NumericAttribute) facilitySizeAttribute).getValue(facility.getId(), 0.0f));
        } else if (facilitySizeAttribute instanceof DiscreteAttribute) {
            facilitySize = discreteSizeMapping.getValue(((DiscreteAttribute) facilitySizeAttribute).getValue(facility.getId(), 0.0f));
        }
        facilitySize *= sizeFactor;

        // The label is placed below the point at 1.1 times the scaled facility size, so a size of
        // 5 gives an offset of 5.5. The unscaled fontSize is passed along with the font.
        p.label(value, x, y, font, fontSize, c, LabelPosition.BOTTOM_CENTER, facilitySize * 1.1f, hasBackground, backgroundColor);
	}

}
