/*
 * Draws a text label for each zone, built from prefix, attribute value and postfix parts. The
 * constructor looks up the attribute of each part and reads the colour, transparency and size
 * data. It also sets the label font on the sketch and keeps the font's height. visit works out
 * colour and size for the zone and builds the text with getLabel. It then offsets the text from
 * the zone center by the chosen position and draws it, with an optional background box, inside a
 * flipped, pushed matrix.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

/**
 * Writes a label made of prefix, attribute value and postfix parts next to each zone center.
 */
public class AggregatorLabelDisplayVisitor<F> extends DisplayVisitor<F> {
	private final List<LabelPart> parts;
	/**
	 * Attribute for each label part, looked up by the part's attribute name once, here. An entry
	 * is null when no attribute has that name, and that part then shows only its prefix and
	 * postfix.
	 */
	private final Attribute[] partAttributes;
	private final ColorData<Attribute> colorData;
	private final FloatData<Attribute> transparencyData;
	private final FloatData<Attribute> sizeData;
	/**
	 * A background box is drawn only when the background colour group is set to a fixed colour.
	 */
	private final boolean hasBackground;
	private final int backgroundColor;
	private final LabelPosition position;
	private final float fontHeight;

	public AggregatorLabelDisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		parts = settings.labelTextGroup.parts;
		partAttributes = new Attribute[parts.size()];
		for (int i = 0; i < partAttributes.length; i++) {
			partAttributes[i] = getAttributeByName(parts.get(i).attributeName);
		}
		colorData = getColorGroupData(settings.labelColorGroup);
		transparencyData = getFloatGroupData(settings.labelTransparencyGroup);
		sizeData = getFloatGroupData(settings.labelSizeGroup);
		hasBackground = settings.labelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		backgroundColor = settings.labelBackgroundColorGroup.colorFixed;
		// Falls back to MIDDLE_CENTER when no position is chosen.
		position = settings.labelPositionGroup.optionFixed == null ? LabelPosition.MIDDLE_CENTER : settings.labelPositionGroup.optionFixed.get();
		// Uses the label font group's font name, or the preference font when none is set, matched
		// to an available font; the font is created at the fixed label size and set on the sketch.
		String fontName = FontUtils.getBestFontMatch(settings.labelFontGroup.fontName != null ? settings.labelFontGroup.fontName : p.getPreferences().getFontname());
		PFont font = p.createFont(fontName, settings.labelSizeGroup.floatFixed);
		p.textFont(font);
		// Ascent plus descent of that font; visit multiplies it by the label size to get the
		// height used for placement and for the background box.
		fontHeight = font.ascent() + font.descent();
	}

	/**
	 * Joins prefix, value and postfix for each part. Numeric attributes are formatted with
	 * DoubleUtils, and discrete values are added unless null. Null prefixes or postfixes are left
	 * out, and with no parts the label is empty, so visit draws nothing.
	 */
	String getLabel(AggregationZone zone) {
		StringBuilder label = new StringBuilder();
		for (int i = 0; i < partAttributes.length; i++) {
			LabelPart part = parts.get(i);
			if (part.prefix != null) {
				label.append(part.prefix);
			}
			Attribute attribute = partAttributes[i];
			if (attribute instanceof NumericAttribute) {
				label.append(DoubleUtils.format(getNumericValue(attribute, zone)));
			} else if (attribute != null) {
				String value = getDiscreteValue(attribute, zone);
				if (value != null) {
					label.append(value);
				}
			}
			if (part.postfix != null) {
				label.append(part.postfix);
			}
		}
		return label.toString();
	}

	@Override
	public void visit(AggregationZone zone) {
		int color = getColor(zone, colorData, settings.labelColorGroup.colorFixed, transparencyData, settings.labelTransparencyGroup.floatFixed);
		// Skips the zone when ColorUtils reports the colour as not visible.
		if (!ColorUtils.isVisible(color)) {
			return;
		}
		float size = getFloat(zone, sizeData, settings.labelSizeGroup.floatFixed);
		// With scaling on, size stays in map units, so the label grows as the view zooms in; the
		// optional lower limit hides labels whose size times zoomLevel falls below it. Without
		// scaling, size is divided by zoomLevel so the label keeps its size on screen.
		if (settings.labelScaleWithZoom) {
			if (settings.labelScaleWithZoomUseLowerLimit && size * zoomLevel < settings.labelScaleWithZoomLowerLimit) {
				return;
			}
		} else {
			size /= zoomLevel;
		}
		String label = getLabel(zone);
		// !(size > 0) also skips a NaN size.
		if (label.isEmpty() || !(size > 0)) {
			return;
		}
		PApplet painter = drawer.getPGraphics();
		Coordinate c = center(zone);
		painter.textSize(size);
		float width = painter.textWidth(label);
		float height = fontHeight * size;
		String name = position.name();
		// LEFT and RIGHT positions move the label half its width plus half its height from the
		// center; for example, width 40 and height 10 give dx = -25 for a LEFT position. TOP and
		// BOTTOM move it up or down by one height.
		float dx = name.endsWith("LEFT") ? -width / 2 - height / 2 : name.endsWith("RIGHT") ? width / 2 + height / 2 : 0;
		float dy = name.startsWith("TOP") ? height : name.startsWith("BOTTOM") ? -height : 0;
		painter.pushMatrix();
		// The y axis is flipped so the text isn't upside down, and the translation negates y to
		// match, which puts the label at (c.x + dx, c.y + dy) in map coordinates; push and pop
		// keep the flip from reaching later drawing.
		painter.scale(1, -1);
		painter.translate((float) c.x + dx, (float) -c.y - dy);
		painter.textAlign(PConstants.CENTER, PConstants.CENTER);
		if (hasBackground) {
			painter.noStroke();
			painter.fill(backgroundColor, ColorUtils.getAlpha(backgroundColor));
			painter.rectMode(PConstants.CENTER);
			// The box is centred on the text and padded by 4 divided by zoomLevel on each axis.
			painter.rect(0, 0, width + 4 / zoomLevel, height + 4 / zoomLevel);
		}
		painter.fill(color, ColorUtils.getAlpha(color));
		painter.text(label, 0, 0);
		painter.popMatrix();
	}
}
