package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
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

import java.util.function.ToDoubleFunction;

import processing.core.PConstants;
import processing.core.PFont;

/**
 * Renders the label of a stop above the stop's position, separated by the size of the stop.
 *
 * @param <S> A stop.
 */
public class TransitLabelDisplayVisitor<S> extends AbstractTransitDisplayVisitor<LabelPosition, S> {

	private final Attribute stopLabelColorAttribute;
	private final Attribute stopLabelTransparencyAttribute;

	private final int defaultStopLabelColor;
	private final double defaultStopLabelTransparency;
	private final float defaultStopLabelFontSize;
	private final String defaultStopLabelFont;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;

	private final TransitLabelProvider<S> stopLabelProvider;
	/**
	 * Supplies the stop size used as extra vertical label offset, typically the sizes recorded by
	 * the stop visitor.
	 */
	private final ToDoubleFunction<S> sizeProvider;

	private final PFont font;
	private final float fontHeight;
	private final float fontSpacer;

	private final boolean labelsVisible;
	private final boolean labelScaleWithZoom;
	private final boolean labelScaleWithZoomUseLowerLimit;
	private final boolean hasBackground;
	private final int backgroundColor;
	private final float labelScaleWithZoomLowerLimit;

	/**
	 * Constructor.
	 *
	 * @param drawer                        The drawer.
	 * @param ct                            The coordinate transformation.
	 * @param time                          The time for which the values are taken.
	 * @param displaySettingsData           The display settings.
	 * @param sizeProvider                  A function to get the size of a given stops point.
	 * @param attributesManager             The attributes manager.
	 * @param xCoordinateProvider           The x coordinate provider.
	 * @param yCoordinateProvider           The y coordinate provider.
	 * @param numericValueProvider          The numeric value provider.
	 * @param discreteValueProvider         The discrete value provider.
	 */
	public TransitLabelDisplayVisitor(final ViaDrawer drawer, final CoordinateTransformation ct, final float time,
			final AbstractDisplaySettingsData displaySettingsData, final AttributesManager<?> attributesManager,
			final ToDoubleFunction<S> sizeProvider, final ToDoubleFunction<S> xCoordinateProvider,
			final ToDoubleFunction<S> yCoordinateProvider, final AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider,
			final AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider) {

		super(drawer, ct, time, displaySettingsData, attributesManager, xCoordinateProvider,
				yCoordinateProvider, numericValueProvider, discreteValueProvider);

		this.sizeProvider = sizeProvider;

		final ColorGroup colorGroup = displaySettingsData.stopLabelColorGroup;
		final FloatGroup transparencyGroup = displaySettingsData.stopLabelTransparencyGroup;
		final FontGroup fontGroup = displaySettingsData.stopLabelFontGroup;

		this.defaultStopLabelColor = colorGroup.colorFixed;
		this.defaultStopLabelTransparency = transparencyGroup.floatFixed;

		this.defaultStopLabelFont = fontGroup.fontName;
		this.defaultStopLabelFontSize = fontGroup.fontSize;

		this.stopLabelProvider = new TransitLabelProvider<>(displaySettingsData.stopLabelTextGroup, attributesManager, numericValueProvider,
				discreteValueProvider);

		this.labelScaleWithZoom = displaySettingsData.labelScaleWithZoom;
		this.labelScaleWithZoomUseLowerLimit = displaySettingsData.labelScaleWithZoomUseLowerLimit;
		this.labelScaleWithZoomLowerLimit = displaySettingsData.labelScaleWithZoomLowerLimit;

		// get the color attribute
		final AbstractDisplayVisitor.ColorData<Attribute> colorData = super.getColorGroupData(colorGroup);
		this.stopLabelColorAttribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		this.hasBackground = displaySettingsData.stopLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		this.backgroundColor = displaySettingsData.stopLabelBackgroundColorGroup.colorFixed;

		// transparency is given as a float value, not as a color
		final AbstractDisplayVisitor.FloatData<Attribute> floatData = super.getFloatGroupData(transparencyGroup);
		this.stopLabelTransparencyAttribute = floatData.attribute;
		this.discreteTransparencyMapping = floatData.discreteFloatMapping;
		this.numericTransparencyMapping = floatData.numericFloatMapping;

		// save font metrics for repeated use
		// if label stays the same size with zoom, the scaling needs to be applied on height and spacing
		float usedZoomLevel = 1f;
		// When labels keep a fixed screen size, font height, spacing, text size and stroke are
		// divided by the zoom level so they cancel the map scaling; when they scale with zoom the
		// factor stays 1.
		if (!labelScaleWithZoom) {

			usedZoomLevel = zoomLevel;
		}

		float fontSize = this.defaultStopLabelFontSize;
		String fontName = this.defaultStopLabelFont;

		// With no font set in the group, the painter's preferred font name is used instead.
		if (fontName == null) {

			fontName = drawer.getPainter().getPreferences().getFontname();
		}

		// use the best matching available font
		fontName = FontUtils.getBestFontMatch(fontName);

		this.font = drawer.getPainter().createFont(fontName, fontSize);
		// Example: ascent 0.8, font size 10 and zoom 2 give a height of 4 map units.
		this.fontHeight = font.ascent() * font.getSize() / usedZoomLevel;
		this.fontSpacer = 2f / usedZoomLevel;

		// Text state is set once here for all stops instead of per visit; later drawing on the
		// same graphics inherits it.
		p.textFont(font);
		p.textSize(fontSize / usedZoomLevel);
		p.textAlign(PConstants.CENTER);
		p.strokeWeight(2 / usedZoomLevel);
		p.rectMode(PConstants.CORNER);
		// don't draw a stroke by default, only in case it's explicitly set
		p.noStroke();

		// do not scale, or use lower limit and the labels must be larger than the limit
		this.labelsVisible = !labelScaleWithZoom || !labelScaleWithZoomUseLowerLimit || (fontSize * zoomLevel) >= this.labelScaleWithZoomLowerLimit;
	}

	@Override
	public void visit(final S stop) {

		// Null stops are skipped before the size provider is asked for them.
		if (stop == null) {

			return;
		}

		final float facilitySize = (float) sizeProvider.applyAsDouble(stop);

		this.visit(stop, facilitySize);
	}

	/**
	 * Visit method using the real size.
	 *
	 * @param stop The stop.
	 * @param facilitySize The size of the stop.
	 */
	private void visit(final S stop, final float facilitySize) {

		// The show-labels setting is read on every visit, while zoom visibility was fixed in the
		// constructor.
		if (!displaySettingsData.showStopLabels || !labelsVisible) {

			return;
		}

		// The provider never returns null, so an empty label is still drawn, including its
		// background.
		final String value = this.stopLabelProvider.get(stop, time);

		if (value == null) {

			// no label value
			return;
		}

		float x = (float) xCoordinateProvider.applyAsDouble(stop);
		float y = (float) yCoordinateProvider.applyAsDouble(stop);

		if (ct != null) {

			// coordinates need to be re-projected if the coordinate systems differ
			ct.reproject(x, y, coordinate);

			x = (float) coordinate.x;
			y = (float) coordinate.y;
		}

		// determine the label color
		int c = this.defaultStopLabelColor;

		if (this.numericColorMapping != null) {

			c = this.numericColorMapping.getColor(super.numericValueProvider.apply(this.stopLabelColorAttribute, stop, time));
			// Only a numeric color mapping sets the stroke here; the stroke is reset to the final
			// color before the text is drawn anyway.
			p.stroke(c);

		} else if (this.discreteColorMapping != null) {

			c = this.discreteColorMapping.getColor(super.discreteValueProvider.apply(this.stopLabelColorAttribute, stop, time));
		}

		if (this.numericTransparencyMapping != null) {

			final float t = this.numericTransparencyMapping
					.getValue(super.numericValueProvider.apply(this.stopLabelTransparencyAttribute, stop, time));
			c = ColorUtils.applyTransparency(c, t);

		} else if (this.discreteTransparencyMapping != null) {

			final float t = this.discreteTransparencyMapping
					.getValue(super.discreteValueProvider.apply(this.stopLabelTransparencyAttribute, stop, time));
			c = ColorUtils.applyTransparency(c, t);

		} else {

			c = ColorUtils.applyTransparency(c, (float) this.defaultStopLabelTransparency);
		}

		// add a vertical offset to the text so it will be drawn over the given position
		final float offset = this.fontHeight + this.fontSpacer + (facilitySize);

		// applied a local transformation and reset after drawing the text, so other stuff is no influenced.
		p.pushMatrix();
		{
			// reset the y axis to fix text drawing on it's head
			p.scale(1, -1);
			// After flipping the y axis, y must be negated to land at the same map position.
			p.translate(x, -y);

			if (this.hasBackground) {

				// pad by 2 pixels before and after
				// 	X
				//  ---
				// 2XX2
				//  ---
				// 	X
				p.noStroke();
				p.fill(this.backgroundColor);

				final float textWidth = p.textWidth(value);
				// Padding is divided by the zoom level to stay a constant number of pixels on
				// screen.
				final float rectWidth = textWidth + 4 / zoomLevel;
				final float rectHeight = this.fontHeight + 6 / zoomLevel;

				// because we apply an offset to the label, and the offset is intended to be above
				// the node position, the background needs to be drawn at the node position! that
				// is why we have x - width/2 (= center the X) and y - fontHeigt/2.4 because have
				// to account for the pad to ensure the node position is always in the middle of
				// the background rectangle. without this correction, the node would appear within
				// the label with a varying offset, always depending of the displayed text on it.
				p.rect(-rectWidth / 2, offset - fontHeight / 2.4f - rectHeight / 2, rectWidth, rectHeight);
			}

			p.stroke(c);
			p.fill(c);
			p.text(value, 0, offset);
		}
		p.popMatrix();
	}
}
