/*
 * Draws, for each count station, the network link it refers to. Colour, transparency and width are
 * either fixed values or taken from a count attribute through a numeric or discrete mapping. The
 * constructor resolves these once from the count layer's display settings, so each visit only
 * evaluates the mappings for one station at the visitor's time. A station is skipped if its link
 * is unknown, its width comes out zero or less, or its final colour is not visible. The line is
 * shifted from the link by the network layer's adjusted offset plus half the stroke width.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

/**
 * Draws the network link of each count station, using the link settings of the count layer and
 * the offset of the network layer, so the counted link lies on the link drawn by the network
 * layer.
 */
class LinkDisplayVisitor extends DisplayVisitor {

	/**
	 * Supplies the links by id and the offset and circle size used when drawing them.
	 */
	private final NetworkLayer networkLayer;

	private final CountAttribute linkColorAttribute;
	private final CountAttribute linkTransparencyAttribute;
	private final CountAttribute linkWidthAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericWidthMapping;
	private final DiscreteFloatMapping discreteWidthMapping;

	private final int defaultLinkColor;
	private final float defaultLinkTransparency;
	private final float defaultLinkWidth;

	private final boolean showDirection;
	private final float basicOffset;

	LinkDisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, NetworkLayer networkLayer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);
		this.networkLayer = networkLayer;

		ColorGroup colorGroup = layer.displaySettingsData.linkColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.linkTransparencyGroup;
		FloatGroup widthGroup = layer.displaySettingsData.linkWidthGroup;

		// The fixed values are used for any property whose group gives visit no mapping to apply.
		defaultLinkColor = colorGroup.colorFixed;
		defaultLinkTransparency = transparencyGroup.floatFixed;
		defaultLinkWidth = widthGroup.floatFixed;

		// visit picks the branch for colour and transparency by which mapping is non-null, and for
		// width by the attribute's runtime type.
		ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;
		linkColorAttribute = colorData.attribute;

		FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;
		linkTransparencyAttribute = floatData.attribute;

		floatData = getFloatGroupData(widthGroup);
		discreteWidthMapping = floatData.discreteFloatMapping;
		numericWidthMapping = floatData.numericFloatMapping;
		linkWidthAttribute = floatData.attribute;

		showDirection = layer.displaySettingsData.showCountDirection;
		// The network layer's offset, adjusted by NetworkUtils, is computed once per visitor.
		// visit then widens it by half of each station's stroke width.
		basicOffset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), false);
	}

	@Override
	public void visit(CarCountsLayer.CountStationData count) {
		// A station whose link id the network layer does not know draws nothing.
		Link link = networkLayer.getLink(count.linkId);
		if (link == null) {
			return;
		}

		// Any width attribute that is neither numeric nor discrete, including none, keeps the
		// fixed width.
		float strokeWidth = defaultLinkWidth;
		if (linkWidthAttribute instanceof NumericCountAttribute) {
			strokeWidth = numericWidthMapping.getValue(((NumericCountAttribute)linkWidthAttribute).getValue(count, time));
		} else if (linkWidthAttribute instanceof DiscreteCountAttribute) {
			strokeWidth = discreteWidthMapping.getValue(((DiscreteCountAttribute)linkWidthAttribute).getValue(count, time));
		}
		// The width is kept constant on screen.
		strokeWidth /= zoomLevel;
		// A mapped width of zero or less hides this station's link, so a mapping can leave
		// stations out.
		if (strokeWidth <= 0.0f) {
			return;
		}

		// The mapped colour replaces the fixed one only when a colour mapping was resolved in the
		// constructor.
		int c = defaultLinkColor;
		if (numericColorMapping != null) {
			c = numericColorMapping.getColor(((NumericCountAttribute)linkColorAttribute).getValue(count, time));
		} else if (discreteColorMapping != null) {
			c = discreteColorMapping.getColor(((DiscreteCountAttribute)linkColorAttribute).getValue(count, time));
		}

		// Transparency is applied to the chosen colour in every branch, falling back to the fixed
		// value when no mapping is set.
		if (numericTransparencyMapping != null) {
			float t = numericTransparencyMapping.getValue(((NumericCountAttribute)linkTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else if (discreteTransparencyMapping != null) {
			float t = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)linkTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else {
			c = ColorUtils.applyTransparency(c, defaultLinkTransparency);
		}
		// Stations whose final colour is not visible return before any stroke state is changed.
		if (!ColorUtils.isVisible(c)) {
			return;
		}

		// As in the network layer, the edge of the line, not its centre, sits at the offset.
		float offset = basicOffset < 0.0f ? basicOffset - strokeWidth / 2.0f : basicOffset + strokeWidth / 2.0f;
		// For example, with basicOffset 2 and width 4 the line's center sits at 4 and its edge at
		// 2. A negative basicOffset is pushed further negative in the same way, and 0 counts as
		// positive. The link draws with the current stroke, so colour and weight are set first.
		p.stroke(c);
		p.strokeWeight(strokeWidth);
		// showDirection is read once from the display settings. Both drawing variants use the
		// network layer's circle size and the offset computed above.
		if (showDirection) {
			link.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
		} else {
			link.display(drawer, networkLayer.getCircleSize(), offset);
		}
	}

}
