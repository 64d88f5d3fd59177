/*
 * Draws a text label beside each count station, with the text composed by CountLabelProvider from
 * the configured label parts. The constructor caches the label's color and transparency mappings,
 * the station-size mapping shared with the coordinate circles, and a font created once from the
 * configured name or the painter's preferred font. Each visit builds the text and picks its color
 * and transparency. It computes the station circle size so the text clears the circle, then draws
 * inside a locally flipped matrix before restoring left alignment.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;
import processing.core.PFont;

class CoordinateLabelDisplayVisitor extends DisplayVisitor {

	private final CountLabelProvider coordinateLabelProvider;
	private final CountAttribute coordinateLabelColorAttribute;
	private final CountAttribute coordinateLabelTransparencyAttribute;
	/**
	 * Read from the same coordinate size group as the circles, so the label offset tracks the
	 * circle actually drawn.
	 */
	private final CountAttribute coordinateSizeAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericSizeMapping;
	private final DiscreteFloatMapping discreteSizeMapping;

	private final int defaultCoordinateLabelColor;
	/**
	 * Held as a double and narrowed to float when applied.
	 */
	private final double defaultCoordinateLabelTransparency;
	private final float defaultCoordinateLabelFontSize;
	private final String defaultCoordinateLabelFont;
	private final float defaultCoordinateSize;

	/**
	 * Created once at the configured font size; visit rescales the text size for the current zoom.
	 */
	private final PFont font;

	CoordinateLabelDisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);

		ColorGroup colorGroup = layer.displaySettingsData.coordinateLabelColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.coordinateLabelTransparencyGroup;
		FloatGroup sizeGroup = layer.displaySettingsData.coordinateSizeGroup;
		FontGroup fontGroup = layer.displaySettingsData.coordinateLabelFontGroup;

		defaultCoordinateLabelColor = colorGroup.colorFixed;
		defaultCoordinateLabelTransparency = transparencyGroup.floatFixed;
		defaultCoordinateLabelFont = fontGroup.fontName;
		defaultCoordinateLabelFontSize = fontGroup.fontSize;
		defaultCoordinateSize = sizeGroup.floatFixed;
		// Label parts are resolved against the layer's attributes once here, not on every visit.
		coordinateLabelProvider = new CountLabelProvider(layer.displaySettingsData.coordinateLabelTextGroup, layer.attributes());

		ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
		coordinateLabelColorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;

		FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
		coordinateLabelTransparencyAttribute = floatData.attribute;
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;

		floatData = getFloatGroupData(sizeGroup);
		coordinateSizeAttribute = floatData.attribute;
		discreteSizeMapping = floatData.discreteFloatMapping;
		numericSizeMapping = floatData.numericFloatMapping;

		String fontName = defaultCoordinateLabelFont;
		// With no configured font name, the painter's preferred font is used.
		if (fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
		}

		// Maps the requested name to an available font before creating it.
		fontName = FontUtils.getBestFontMatch(fontName);
		font = drawer.getPainter().createFont(fontName, defaultCoordinateLabelFontSize);
	}

	@Override
	public void visit(CarCountsLayer.CountStationData count) {
		String value = coordinateLabelProvider.get(count, time);
		// The label is drawn only when the provider returns text.
		boolean showLabel = value != null;

		if (showLabel) {
			int c = defaultCoordinateLabelColor;
			if (numericColorMapping != null) {
				c = numericColorMapping.getColor(((NumericCountAttribute)coordinateLabelColorAttribute).getValue(count, time));
				p.stroke(c);
			} else if (discreteColorMapping != null) {
				c = discreteColorMapping.getColor(((DiscreteCountAttribute)coordinateLabelColorAttribute).getValue(count, time));
			}

			// Transparency is applied in every branch, falling back to the fixed value.
			if (numericTransparencyMapping != null) {
				float t = numericTransparencyMapping.getValue(((NumericCountAttribute)coordinateLabelTransparencyAttribute).getValue(count, time));
				c = ColorUtils.applyTransparency(c, t);
			} else if (discreteTransparencyMapping != null) {
				float t = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)coordinateLabelTransparencyAttribute).getValue(count, time));
				c = ColorUtils.applyTransparency(c, t);
			} else {
				c = ColorUtils.applyTransparency(c, (float)defaultCoordinateLabelTransparency);
			}

			// Same size selection as the circle visitor, recomputed here only to position the
			// label.
			float coordinateSize = defaultCoordinateSize;
			if (coordinateSizeAttribute instanceof NumericCountAttribute) {
				coordinateSize = numericSizeMapping.getValue(((NumericCountAttribute)coordinateSizeAttribute).getValue(count, time));
			} else if (coordinateSizeAttribute instanceof DiscreteCountAttribute) {
				coordinateSize = discreteSizeMapping.getValue(((DiscreteCountAttribute)coordinateSizeAttribute).getValue(count, time));
			}

			boolean showLink = true;

			if (showLink) {
				// font.ascent() is a fraction of the font size, so multiplying gives the ascent in
				// pixels. Three pixels of gap and half the circle diameter are added, then the sum
				// is converted to map units. For ascent 0.8, size 12, circle 10 and zoom 2, this
				// gives (9.6+3+5)/2 = 8.8.
				float fontOffset = font.ascent() * font.getSize();
				float offset = (fontOffset + 3f + coordinateSize * 0.5f) / drawer.getPainter().getZoomLevel();

				ct.reproject(count.coordinate.getX(), count.coordinate.getY(), coord);
				float x = (float)coord.x;
				float y = (float)coord.y;

				p.textFont(font);
				p.textAlign(PApplet.CENTER);
				// Text size is set in map units so the label keeps its configured on-screen size
				// at any zoom.
				p.textSize(defaultCoordinateLabelFontSize / zoomLevel);

				p.fill(c);
				p.stroke(-65502);
				p.strokeWeight(2f / zoomLevel);

				// Scaling y by -1 mirrors the vertical axis for the text only. Translating by -y
				// in the mirrored frame puts the origin at the station's projected point, and the
				// text is then drawn offset along the mirrored axis. The push and pop keep this
				// transform from reaching later drawing.
				p.pushMatrix();
				p.scale(1f, -1f);
				p.translate(x, -y);
				p.text(value, 0, offset);
				p.popMatrix();
			}

			// Alignment is reset to left because textAlign is state on the shared painter, which
			// later drawing would otherwise inherit.
			p.textAlign(PApplet.LEFT);
		}
	}

}
