/*
 * Writes one label per count station at the midpoint of its network link, rotated to run along the
 * link. The text comes from a CountLabelProvider built on the link-label text group. Colour and
 * transparency are fixed or mapped from a count attribute, in the same way as the link drawing,
 * and the font is created once in the constructor. Stations with an unknown link or a null label
 * are skipped. Text size and vertical shift are divided by the zoom level so labels keep their
 * screen size.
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
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Draws a text label at the middle of each count station's link, along the link, using the font
 * and color settings for link labels.
 */
class LinkLabelDisplayVisitor extends DisplayVisitor {

	private final NetworkLayer networkLayer;
	/**
	 * Builds each station's label text from the text group and the layer's attributes, returning
	 * null when there is nothing to show.
	 */
	private final CountLabelProvider linkLabelProvider;
	private final CountAttribute linkLabelColorAttribute;
	private final CountAttribute linkLabelTransparencyAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;

	private final int defaultLinkLabelColor;
	private final float defaultLinkLabelTransparency;
	private final float defaultLinkLabelFontSize;

	private final PFont font;

	LinkLabelDisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, NetworkLayer networkLayer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);
		this.networkLayer = networkLayer;

		ColorGroup colorGroup = layer.displaySettingsData.linkLabelColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.linkLabelTransparencyGroup;
		FontGroup fontGroup = layer.displaySettingsData.linkLabelFontGroup;

		defaultLinkLabelColor = colorGroup.colorFixed;
		defaultLinkLabelTransparency = transparencyGroup.floatFixed;
		defaultLinkLabelFontSize = fontGroup.fontSize;
		linkLabelProvider = new CountLabelProvider(layer.displaySettingsData.linkLabelTextGroup, layer.attributes());

		ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
		linkLabelColorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;

		FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
		linkLabelTransparencyAttribute = floatData.attribute;
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;

		String fontName = fontGroup.fontName;
		// Without a font name in the group, the painter's preferred font is used. In both cases
		// FontUtils picks the best available match before the font is created.
		if (fontName == null) {
			fontName = drawer.getPainter().getPreferences().getFontname();
		}
		fontName = FontUtils.getBestFontMatch(fontName);
		// The font is created once at the group's size. visit rescales the text through textSize
		// instead of creating a new font for each zoom.
		font = drawer.getPainter().createFont(fontName, defaultLinkLabelFontSize);
	}

	@Override
	public void visit(CarCountsLayer.CountStationData count) {
		Link link = networkLayer.getLink(count.linkId);
		if (link == null) {
			return;
		}
		// Only null skips the station. An empty string is passed on to the text call.
		String value = linkLabelProvider.get(count, time);
		if (value == null) {
			return;
		}

		// The mapped colour replaces the fixed one only when a colour mapping was resolved in the
		// constructor.
		int c = defaultLinkLabelColor;
		if (numericColorMapping != null) {
			c = numericColorMapping.getColor(((NumericCountAttribute)linkLabelColorAttribute).getValue(count, time));
		} else if (discreteColorMapping != null) {
			c = discreteColorMapping.getColor(((DiscreteCountAttribute)linkLabelColorAttribute).getValue(count, time));
		}

		// Transparency is applied in every branch, using the fixed value when no mapping is set.
		if (numericTransparencyMapping != null) {
			float t = numericTransparencyMapping.getValue(((NumericCountAttribute)linkLabelTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else if (discreteTransparencyMapping != null) {
			float t = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)linkLabelTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else {
			c = ColorUtils.applyTransparency(c, defaultLinkLabelTransparency);
		}

		// The label is anchored at the midpoint of the link's straight from-to line.
		float x = (link.getFromX() + link.getToX()) * 0.5f;
		float y = (link.getFromY() + link.getToY()) * 0.5f;
		// The angle is measured with a negated dy, because the text is drawn in a y-flipped space.
		float angle = (float) Math.atan2(-(link.getToY() - link.getFromY()), link.getToX() - link.getFromX());
		// Text never runs upside down.
		if (angle > Math.PI / 2) {
			// This folds the angle into [-π/2, π/2]. A link pointing straight left gives ±π, and
			// either branch turns that into 0, so the text reads left to right.
			angle -= (float) Math.PI;
		} else if (angle < -Math.PI / 2) {
			angle += (float) Math.PI;
		}
		// A fixed shift of 3 units from the link line in the rotated text space, divided by the
		// zoom level so it stays constant on screen.
		float offset = -3f / zoomLevel;

		p.textFont(font);
		// Centre alignment puts the middle of the text, not its start, at the link midpoint.
		p.textAlign(PApplet.CENTER);
		p.textSize(defaultLinkLabelFontSize / zoomLevel);
		p.fill(c);

		// The push confines the flip, translation and rotation to this label. Because y is flipped
		// first, translating by -y lands on the model point (x, y).
		p.pushMatrix();
		p.scale(1f, -1f);
		p.translate(x, -y);
		p.rotate(angle);
		p.text(value, 0, offset);
		p.popMatrix();

		// Alignment persists on the applet, so it is set back to LEFT, Processing's default, for
		// whatever draws next.
		p.textAlign(PApplet.LEFT);
	}

}
