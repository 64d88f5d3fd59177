/*
 * Draws one text label per visited link onto a Java2D Graphics2D. Each label is centred at the
 * midpoint of the link's polyline and rotated to follow the segment there. The constructor
 * resolves the display settings once: fixed defaults, attribute-driven colour, transparency and
 * width mappings, a font scaled by zoom, and the sideways offset. visit then loads each link into
 * the shared link object and uses those settings to compute text, width, colour and position.
 * Every label is drawn on a disposable copy of g2, so its transforms do not carry over, and
 * areLabelsVisible tells the caller whether labels would be too small to draw.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaDrawer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Paints the texts / labels and the backgrounds of the labels.
 */
class LinkLabelCacheDrawer extends LinkDisplayVisitor {
	/**
	 * The constructor sets stroke and font on this shared context; labels are drawn only on copies
	 * made in visit.
	 */
	private final Graphics2D g2;

	private final LinkLabelProvider linkLabelProvider;
	
	// Attributes
	private final LinkAttribute linkLabelColorAttribute;
	private final LinkAttribute linkLabelTransparencyAttribute;
	private final LinkAttribute linkWidthAttribute;

	// Aggregations
	private final AggregationType linkLabelTextAggregation;
	private final AggregationType linkLabelColorAggregation;
	private final AggregationType linkLabelTransparencyAggregation;
	private final AggregationType linkWidthAggregation;

	// Mapper
	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericWidthMapping;
	private final DiscreteFloatMapping discreteWidthMapping;

	private final int defaultLinkLabelColor;
	private final float defaultLinkLabelTransparency;
	private final float defaultLinkLabelFontSize;
	private final String defaultLinkLabelFont;
	private final float defaultLinkWidth;

	private final AffineTransform t;
	/**
	 * Reused buffer for transforming one point per label through t.
	 */
	private final double[] coords = new double[2];

	private final int height;
	private final float basicStrokeWidth;
	private final float linkOffset;
	private final Font font;
	private final float fontHeight;
	private final float fontSpacer;
	private final boolean scaleWithZoom;
	private final boolean useLowerLimit;
	private final boolean labelsVisible;
	private final float lowerLimit;
	/**
	 * zoomLevel when labels scale with zoom, otherwise 1; it scales the font size and the spacer.
	 */
	private final float usedZoomLevel;
	private final NetworkCollapseData collapseData;
	private final boolean hasBackground;
	private final Color backgroundColor;
	private final int backgroundHeight;

	/**
	 * Reused holder filled by calcPositionOnLink for each label.
	 */
	private final com.welrania.via.data.network.Link.Position pos = new com.welrania.via.data.network.Link.Position();

	LinkLabelCacheDrawer(ViaDrawer drawer, Graphics2D g2, NetworkLayerImpl layer, AffineTransform t, int height, float time, Preferences prefs) {
		super(drawer, layer, time);
		this.g2 = g2;
		collapseData = layer.collapseData;

		this.t = t;
		this.height = height;

		// Retrieve parameters, attributes, aggregations
		final ColorGroup colorGroup = layer.displaySettingsData.linkLabelColorGroup;
		final FloatGroup transparencyGroup = layer.displaySettingsData.linkLabelTransparencyGroup;
		final FontGroup fontGroup = layer.displaySettingsData.linkLabelFontGroup;
		final FloatGroup widthGroup = layer.displaySettingsData.linkWidthGroup;

		defaultLinkLabelColor = colorGroup.colorFixed;
		defaultLinkLabelTransparency = transparencyGroup.floatFixed;
		defaultLinkLabelFont = fontGroup.fontName;
		defaultLinkLabelFontSize = fontGroup.fontSize;
		defaultLinkWidth = widthGroup.floatFixed;
		linkLabelProvider = new LinkLabelProvider(
				layer,
				layer.displaySettingsData.linkLabelTextGroup,
				(AttributesManager) layer.getLinkAttributesManager()
		);

		linkLabelTextAggregation = layer.displaySettingsData.linkLabelTextAggregation;

		// A background box is drawn only when the background colour group is set to a fixed
		// colour.
		hasBackground = layer.displaySettingsData.linkLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		backgroundColor = ColorUtils.int2color(layer.displaySettingsData.linkLabelBackgroundColorGroup.colorFixed);

		scaleWithZoom = layer.displaySettingsData.linkLabelScaleWithZoom;
		useLowerLimit = layer.displaySettingsData.linkLabelScaleWithZoomUseLowerLimit;
		lowerLimit = layer.displaySettingsData.linkLabelScaleWithZoomLowerLimit;

		AbstractDisplayVisitor.ColorData<LinkAttribute> colorData = getColorGroupData(colorGroup);
		linkLabelColorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;
		linkLabelColorAggregation = layer.displaySettingsData.linkLabelColorAggregation;

		AbstractDisplayVisitor.FloatData<LinkAttribute> floatData = getFloatGroupData(transparencyGroup);
		linkLabelTransparencyAttribute = floatData.attribute;
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;
		linkLabelTransparencyAggregation = layer.displaySettingsData.linkLabelTransparencyAggregation;

		floatData = getFloatGroupData(widthGroup);
		linkWidthAttribute = floatData.attribute;
		discreteWidthMapping = floatData.discreteFloatMapping;
		numericWidthMapping = floatData.numericFloatMapping;
		linkWidthAggregation = layer.displaySettingsData.linkWidthAggregation;

		linkOffset = NetworkUtils.getAdjustedOffset(layer.displaySettingsData.getOffset(), layer.isWGS84);
		basicStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(layer.displaySettingsData.linkSizeFactor);

		g2.setStroke(new BasicStroke(basicStrokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));

		float fontSize = defaultLinkLabelFontSize;

		// Falls back to the preferences font when the settings name none, then maps the name to
		// the best available font.
		String fontName = defaultLinkLabelFont != null ? defaultLinkLabelFont : prefs.getFontname();
		fontName = FontUtils.getBestFontMatch(fontName);

		if (this.scaleWithZoom)
			usedZoomLevel = this.zoomLevel;
		else
			usedZoomLevel = 1;

		fontSize *= usedZoomLevel;

		// Labels are hidden only when all three hold: they scale with zoom, the lower limit is
		// enabled, and the scaled size is below it. For example, size 12 at zoom 0.5 gives 6,
		// which a limit of 8 hides.
		labelsVisible = !scaleWithZoom || !useLowerLimit || fontSize >= lowerLimit;

		Font f = Font.decode(fontName);
		if (f != null)
			f = f.deriveFont(fontSize);
		font = f;

		// The font must be set before reading the metrics, or fontHeight would come from the
		// previous font.
		g2.setFont(font);

		FontMetrics metrics = g2.getFontMetrics();
		fontHeight = metrics.getAscent();

		// With a non-positive link offset the label sits on the other side of the link, so the
		// spacer subtracts the ascent; ascent 10 at zoom 1 gives a spacer of -8, while a positive
		// offset gives 2.
		fontSpacer = (linkOffset > 0 ? 2 : 2 - fontHeight) * usedZoomLevel;

		// The background box is the ascent plus 4 pixels tall.
		backgroundHeight = (int) (fontHeight + 4);

		p.rectMode(PConstants.CENTER);
		p.noStroke();
	}

	public boolean areLabelsVisible() {
		return labelsVisible;
	}

	public void visit(int index) {
		// Later calls in this method read the link loaded here, not the index.
		networkData.loadLink(index, link);

		// Without collapse data, or for a link it ignores, nothing is drawn.
		if (collapseData == null || collapseData.ignoreLink(link.getId())) {
			return;
		}

		String value = linkLabelProvider.get(link, time, linkLabelTextAggregation);

		// A numeric width mapping takes precedence over a discrete one, and the fixed width
		// applies when neither exists; the result is then scaled by the slider-derived stroke
		// width.
		float strokeWidth = defaultLinkWidth;
		if (numericWidthMapping != null)
			strokeWidth = numericWidthMapping.getValue(getLinkValue((NumericLinkAttribute) linkWidthAttribute, linkWidthAggregation));
		else if (discreteWidthMapping != null)
			strokeWidth = discreteWidthMapping.getValue(getLinkValue((DiscreteLinkAttribute) linkWidthAttribute, linkWidthAggregation));
		strokeWidth *= basicStrokeWidth;

		// A label needs text and a positive width; a zero width hides it.
		boolean showLink = strokeWidth > 0 && value != null;

		if (showLink) {
			final Graphics2D gg = (Graphics2D) g2.create();
			gg.setFont(font);

			FontMetrics metrics = gg.getFontMetrics();

			final float stringWidth = metrics.stringWidth(value);
			// Half of the text width plus 5 pixels of padding, truncated to an int, used for both
			// centring and the background box.
			final int halfStringAndBackgroundWidth = (int) ((stringWidth + 5) / 2);

			// only draw link label if there is enough space on the link
			float linkDx = link.getToX() - link.getFromX();
			float linkDy = link.getToY() - link.getFromY();
			float linkLength = (float) Math.sqrt(linkDx * linkDx + linkDy * linkDy) * zoomLevel;
			if (2 * halfStringAndBackgroundWidth > linkLength) {
				gg.dispose();
				return;
			}

			// The sign of linkOffset picks the side and zero puts the baseline on the link.
			// linkOffset 3, zoom 2, ascent 10, spacer 4 and width 1 give 10+4+6+1 = 21.
			float offset = Math.signum(linkOffset) * (fontHeight + fontSpacer + Math.abs(linkOffset) * zoomLevel + strokeWidth);
			// Fraction 0.5 gives the midpoint by path length plus the direction of the segment
			// containing it.
			link.calcPositionOnLink(0.5, pos);

			coords[0] = pos.x;
			coords[1] = pos.y;

			t.transform(coords, 0, coords, 0, 1);

			final double x = coords[0];
			final double y = coords[1];

			// dy is negated because the y axis is flipped before the rotation is applied.
			final float angle = (float) Math.atan2(-pos.dy, pos.dx);
			int c = defaultLinkLabelColor;
			if (numericColorMapping != null)
				c = numericColorMapping.getColor(getLinkValue((NumericLinkAttribute) linkLabelColorAttribute, linkLabelColorAggregation));
			else if (discreteColorMapping != null)
				c = discreteColorMapping.getColor(getLinkValue((DiscreteLinkAttribute) linkLabelColorAttribute, linkLabelColorAggregation));

			// This local t holds the transparency and hides the transform field t for the rest of
			// the method.
			float t = defaultLinkLabelTransparency;
			if (numericTransparencyMapping != null)
				t = numericTransparencyMapping.getValue(getLinkValue((NumericLinkAttribute) linkLabelTransparencyAttribute, linkLabelTransparencyAggregation));
			else if (discreteTransparencyMapping != null)
				t = discreteTransparencyMapping.getValue(getLinkValue((DiscreteLinkAttribute) linkLabelTransparencyAttribute, linkLabelTransparencyAggregation));

			c = ColorUtils.applyTransparency(c, t);
			// If the colour is invisible after transparency, neither the text nor its background
			// is drawn.
			if (ColorUtils.isVisible(c)) {
				// Flip, then translate, then rotate: the origin ends at (x, height - y) in g2's
				// coordinates, with the x axis along the link.
				gg.scale(1, -1);
				gg.translate(x, -(height - (int) y));
				gg.rotate(angle);

				if (hasBackground) {
					gg.setColor(backgroundColor);
					// The box is centred horizontally, and its top is one pixel below the ascent
					// line of the offset baseline.
					gg.fillRect(-halfStringAndBackgroundWidth, (int) (offset - fontHeight + 1), 2 * halfStringAndBackgroundWidth, backgroundHeight);
				}
				gg.setColor(ColorUtils.int2color(c));
				gg.drawString(value, -stringWidth / 2f, offset);
			}
			// Disposing the copy keeps the scale, translation and rotation from reaching g2 or the
			// next label.
			gg.dispose();
		}
	}

	/**
	 * Numeric value of the current link at the current time under the given aggregation and the
	 * collapse data.
	 */
	private double getLinkValue(NumericLinkAttribute attribute, AggregationType aggregation) {
		return NetworkUtils.getLinkValue(collapseData, attribute, link, time, aggregation);
	}

	/**
	 * Discrete counterpart of the numeric lookup, returning the attribute value as text.
	 */
	private String getLinkValue(DiscreteLinkAttribute attribute, AggregationType aggregation) {
		return NetworkUtils.getLinkValue(collapseData, attribute, link, time, aggregation);
	}
}
