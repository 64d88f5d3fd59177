/*
 * Draws origin-destination relations between aggregation zones as a quadtree visitor: each
 * relation handed to visit is checked for visibility, styled, and drawn either as a straight line
 * between the two zone centers or as a loop when both ends are the same zone. The constructor
 * resolves once, from the layer's display settings groups, a default and an optional
 * attribute-driven mapping for painter, color, transparency, width, arrow size and label color,
 * transparency and size. The private getters evaluate those mappings per from-to pair through
 * getNumericValue and getAggregationZoneFromAttribute. The show flags, arrow style and circle
 * options are read live from the settings on each visit. The odData field is a scratch record
 * shared by every numeric lookup.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.relations.painters.NoRelationPainter;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationAggregatorAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

/**
 * Quadtree visitor that renders each relation it receives with styles mapped from values of its
 * origin zone, its destination zone or the pair.
 */
public class AggregatorRelationDisplayVisitor extends AbstractDisplayVisitor<Attribute, RelationPainter>
		implements VisualAreaQuadTree.Visitor<ODAggregatorAttribute.DisplayRelationData> {

	/**
	 * Half-angle of every arrowhead: each barb leaves the shaft at 15 degrees, so its tip lies at
	 * (±size·sin15, size·cos15) in the rotated frame.
	 */
	private static double sin15 = Math.sin(15. / 180. * Math.PI);
	private static double cos15 = Math.cos(15. / 180. * Math.PI);

	/**
	 * Kept so visit can read showRelation, showRelationLabel, showArrow, drawCircle, circleRadius
	 * and arrowStyle on each call rather than copying them here.
	 */
	private final ODAggregatorDisplaySettingsData displaySettingsData;
	private final CoordinateTransformation ct;
	/**
	 * Decides per relation whether it is drawn at all; it is consulted before any painter or style
	 * value is computed.
	 */
	private final VisibleRelationsIdentifier identifier;

	/**
	 * Fixed values from the settings groups, used when a property has no attribute mapping.
	 */
	private final RelationPainter defaultPainter;
	private final int defaultColor;
	private final float defaultTransparency;
	private final float defaultWidth;
	private final float defaultArrowSize;

	/**
	 * Each property pairs an attribute with a discrete and a numeric mapping from the same
	 * settings group; the getters below use whichever mapping is present, or the default when
	 * neither is.
	 */
	private final Attribute optionAttribute;
	private final Attribute colorAttribute;
	private final Attribute transparencyAttribute;
	private final Attribute widthAttribute;
	private final Attribute arrowSizeAttribute;
	private final DiscreteOptionMapping<RelationPainter> discreteOptionMapping;
	private final NumericOptionMapping<RelationPainter> numericOptionMapping;
	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericWidthMapping;
	private final DiscreteFloatMapping discreteWidthMapping;
	private final NumericFloatMapping numericArrowSizeMapping;
	private final DiscreteFloatMapping discreteArrowSizeMapping;

	private final int defaultLabelColor;
	private final float defaultLabelTransparency;
	private final String defaultFontName;
	private final float defaultLabelSize;
	private final Attribute relationLabelColorAttribute;
	private final Attribute relationLabelTransparencyAttribute;
	private final Attribute relationLabelSizeAttribute;
	private final RelationLabelProvider relationLabelProvider;
	private final DiscreteColorMapping discreteRelationLabelColorMapping;
	private final NumericColorMapping numericRelationLabelColorMapping;
	private final NumericFloatMapping numericRelationLabelTransparencyMapping;
	private final DiscreteFloatMapping discreteRelationLabelTransparencyMapping;
	private final NumericFloatMapping numericRelationLabelSizeMapping;
	private final DiscreteFloatMapping discreteRelationLabelSizeMapping;

	private final boolean hasBackground;
	private final int backgroundColor;
	/**
	 * Font metrics taken at construction time and scaled by the zoom level; fontHeight divides the
	 * zoom back out, so it is the font's own ascent plus descent and is later multiplied by a text
	 * size to get a line height.
	 */
	private final float fontAscent;
	private final float fontDescent;
	private final float fontHeight;

	private final boolean relationLabelScaleWithZoom;
	private final boolean relationLabelScaleWithZoomUseLowerLimit;
	private final float relationLabelScaleWithZoomLowerLimit;

	/**
	 * Scratch record that getNumericValue fills through loadODData on every OD lookup; each call
	 * overwrites it, so its value must be read before the next lookup.
	 */
	private final ODData odData = new ODData();

	/**
	 * Resolves every styling property once, so changes to these settings groups take effect only
	 * in a visitor built afterwards.
	 */
	public AggregatorRelationDisplayVisitor(ViaDrawer drawer, ODAggregatorLayer layer,
										  CoordinateTransformation ct, float time,
										  VisibleRelationsIdentifier identifier) {
		super(drawer, layer, time);
		this.displaySettingsData = layer.getDisplaySettingsData();
		this.ct = ct;
		this.identifier = identifier;

		OptionGroup<RelationPainter> optionGroup = displaySettingsData.relationOptionGroup;
		ColorGroup colorGroup = displaySettingsData.relationColorGroup;
		FloatGroup transparencyGroup = displaySettingsData.relationTransparencyGroup;
		FloatGroup widthGroup = displaySettingsData.relationWidthGroup;
		FloatGroup arrowSizeGroup = displaySettingsData.relationArrowSizeGroup;
		// This painter is used whenever no option mapping is configured or a mapping yields no
		// option.
		defaultPainter = optionGroup.optionFixed.get();
		defaultColor = colorGroup.colorFixed;
		defaultTransparency = transparencyGroup.floatFixed;
		defaultWidth = widthGroup.floatFixed;
		defaultArrowSize = arrowSizeGroup.floatFixed;

		// Each base class helper returns the group's attribute with its discrete and numeric
		// mappings; the getters treat a null mapping as not configured.
		OptionData<Attribute, RelationPainter> optionData = getOptionGroupData(optionGroup);
		optionAttribute = optionData.attribute;
		discreteOptionMapping = optionData.discreteOptionMapping;
		numericOptionMapping = optionData.numericOptionMapping;

		ColorData<Attribute> colorData = getColorGroupData(colorGroup);
		colorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;

		FloatData<Attribute> transparencyData = getFloatGroupData(transparencyGroup);
		transparencyAttribute = transparencyData.attribute;
		discreteTransparencyMapping = transparencyData.discreteFloatMapping;
		numericTransparencyMapping = transparencyData.numericFloatMapping;

		FloatData<Attribute> widthData = getFloatGroupData(widthGroup);
		widthAttribute = widthData.attribute;
		discreteWidthMapping = widthData.discreteFloatMapping;
		numericWidthMapping = widthData.numericFloatMapping;

		FloatData<Attribute> arrowSizeData = getFloatGroupData(arrowSizeGroup);
		arrowSizeAttribute = arrowSizeData.attribute;
		discreteArrowSizeMapping = arrowSizeData.discreteFloatMapping;
		numericArrowSizeMapping = arrowSizeData.numericFloatMapping;

		relationLabelScaleWithZoom = displaySettingsData.relationLabelScaleWithZoom;
		relationLabelScaleWithZoomUseLowerLimit = displaySettingsData.relationLabelScaleWithZoomUseLowerLimit;
		relationLabelScaleWithZoomLowerLimit = displaySettingsData.relationLabelScaleWithZoomLowerLimit;

		LabelGroup relationLabelTextGroup = displaySettingsData.relationLabelTextGroup;
		ColorGroup relationLabelColorGroup = displaySettingsData.relationLabelColorGroup;
		FloatGroup relationLabelTransparencyGroup = displaySettingsData.relationLabelTransparencyGroup;
		FontGroup relationLabelFontGroup = displaySettingsData.relationLabelFontGroup;
		FloatGroup relationLabelSizeGroup = displaySettingsData.relationLabelSizeGroup;
		defaultLabelColor = relationLabelColorGroup.colorFixed;
		defaultLabelTransparency = relationLabelTransparencyGroup.floatFixed;
		// The group's font name takes precedence and the user's preferred font is the fallback
		// when none is set; either is then matched against the available fonts.
		defaultFontName = FontUtils.getBestFontMatch(
				relationLabelFontGroup.fontName != null ?
						relationLabelFontGroup.fontName : drawer.getPainter().getPreferences().getFontname());
		defaultLabelSize = relationLabelSizeGroup.floatFixed;
		relationLabelProvider = new RelationLabelProvider(relationLabelTextGroup, layer.getRelationAttributesManager());
		ColorData<Attribute> relationLabelColorData = getColorGroupData(relationLabelColorGroup);
		relationLabelColorAttribute = relationLabelColorData.attribute;
		discreteRelationLabelColorMapping = relationLabelColorData.discreteColorMapping;
		numericRelationLabelColorMapping = relationLabelColorData.numericColorMapping;

		// A label background is drawn only when the background group's type is FIXED; any other
		// type leaves labels bare.
		hasBackground = displaySettingsData.relationLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		backgroundColor = displaySettingsData.relationLabelBackgroundColorGroup.colorFixed;
		FloatData<Attribute> relationLabelTransparencyData = getFloatGroupData(relationLabelTransparencyGroup);
		relationLabelTransparencyAttribute = relationLabelTransparencyData.attribute;
		discreteRelationLabelTransparencyMapping = relationLabelTransparencyData.discreteFloatMapping;
		numericRelationLabelTransparencyMapping = relationLabelTransparencyData.numericFloatMapping;
		FloatData<Attribute> labelSizeData = getFloatGroupData(relationLabelSizeGroup);
		relationLabelSizeAttribute = labelSizeData.attribute;
		discreteRelationLabelSizeMapping = labelSizeData.discreteFloatMapping;
		numericRelationLabelSizeMapping = labelSizeData.numericFloatMapping;

		// Text size is set in screen units as the absolute default size times the zoom, so a
		// configured size of -12 at zoom 2 still gives 24.
		PFont font = p.createFont(defaultFontName, defaultLabelSize);
		p.textFont(font);
		p.textSize(Math.abs(defaultLabelSize) * zoomLevel);
		fontAscent = font.ascent() * zoomLevel;
		fontDescent = font.descent() * zoomLevel;
		// Example: with zoom 2, ascent 0.8 and descent 0.2, fontAscent is 1.6, fontDescent 0.4 and
		// fontHeight (1.6 + 0.4) / 2 = 1.0.
		fontHeight = (fontAscent + fontDescent) / zoomLevel;
	}

	@Override
	public void visit(ODAggregatorAttribute.DisplayRelationData relationData) {
		if (relationData == null)
			return;

		if (displaySettingsData.showRelation) {
			boolean isRelationVisible = identifier.isRelationVisible(relationData);

			if (!isRelationVisible) return;

			// This local p is the chosen relation painter and hides, for the rest of the method,
			// the inherited p used in the constructor.
			RelationPainter p = getRelationPainter(relationData.fromZone, relationData.toZone);

			if (p instanceof NoRelationPainter)
				return;

			// Both zone centers are reprojected into drawing coordinates, which the straight-line
			// painter receives as floats.
			Coordinate from = new Coordinate();
			Coordinate to = new Coordinate();
			ct.reproject(relationData.fromZone.getCenterX(), relationData.fromZone.getCenterY(), from);
			ct.reproject(relationData.toZone.getCenterX(), relationData.toZone.getCenterY(), to);

			int relationColor = getColor(relationData.fromZone, relationData.toZone);
			float relationWidth = getWidth(relationData.fromZone, relationData.toZone);
			float relationArrowSize = getArrowSize(relationData.fromZone, relationData.toZone);

			// textSize stays 0 when labels are off; showLabel gates all label work below.
			float textSize = 0f;
			boolean showLabel = true;

			if (displaySettingsData.showRelationLabel) {
				textSize = getLabelSize(relationData.fromZone, relationData.toZone);

				// getLabelSize has already divided by zoomLevel, so multiplying back restores the
				// mapped size and the label grows and shrinks with the map; without this option
				// the size stays constant on screen.
				if (relationLabelScaleWithZoom) {
					textSize *= zoomLevel;

					// The limit is compared with textSize times zoomLevel: a mapped size of 12 at
					// zoom 0.5 gives 12 × 0.5 = 6, which is below a limit of 8, so the label is
					// hidden.
					if (relationLabelScaleWithZoomUseLowerLimit) {
						if (textSize * zoomLevel < relationLabelScaleWithZoomLowerLimit)
							showLabel = false;
					}
				}
			} else {
				showLabel = false;
			}

			// A relation from a zone to itself has no length, so it is drawn here as a loop sized
			// by the layer's circle size for that zone instead of through the painter.
			if (relationData.fromZone.getId().equals(relationData.toZone.getId())) {
				float relationCircleSize = ((ODAggregatorLayer) layer).getCircleSize(relationData.fromZone.getId());
				displayIdentityRelation(relationData,
							relationCircleSize, relationColor, relationWidth,
							displaySettingsData.showArrow, relationArrowSize,
							displaySettingsData.drawCircle, displaySettingsData.circleRadius,
							displaySettingsData.arrowStyle);

				if (showLabel) {
					int labelColor = getLabelColor(relationData.fromZone, relationData.toZone);
					String label = relationLabelProvider.get(relationData, time);
					displayIdentityLabel(relationData, relationCircleSize, labelColor, textSize, label, relationWidth);
				}
			} else {
				// Straight relations hand line and label drawing to the chosen painter with the
				// style values computed above.
				p.displayRelation(drawer, (float) from.x, (float) from.y, (float) to.x, (float) to.y,
						relationColor, relationWidth,
						displaySettingsData.showArrow, relationArrowSize,
						displaySettingsData.drawCircle, displaySettingsData.circleRadius,
						displaySettingsData.arrowStyle);

				if (showLabel) {
					int labelColor = getLabelColor(relationData.fromZone, relationData.toZone);

					// The label text is built and drawn only when the label color is visible.
					if (ColorUtils.isVisible(labelColor)) {
						String label = relationLabelProvider.get(relationData, time);

						p.displayLabel(drawer, (float) from.x, (float) from.y, (float) to.x, (float) to.y,
								labelColor, textSize, hasBackground, backgroundColor, label, fontHeight, relationWidth);
					}
				}
			}
		}
	}

	/**
	 * Draws a self-relation as an almost complete circle of radius baseSize / 2 whose leftmost
	 * point touches the zone center, leaving an opening there, and optionally an arrowhead at the
	 * arc's end; pushMatrix and popMatrix restore the canvas transform for the next relation.
	 */
	private void displayIdentityRelation(ODAggregatorAttribute.DisplayRelationData relationData,
									   float baseSize, int color, float width,
									   boolean showArrow, float baseArrowSize,
									   boolean drawCircle, float baseCircleSize,
									   RelationPainter.ArrowStyle arrowStyle) {
		PApplet painter = drawer.getPGraphics();

		Coordinate center = new Coordinate();
		ct.reproject(relationData.fromZone.getCenterX(), relationData.fromZone.getCenterY(), center);
		float size = baseSize / 2;

		float circleAngle = 0;

		// With drawCircle the opening must clear the zone marker: a chord of length circleSize in
		// a circle of radius size subtends 2·asin(circleSize / (2·size)), plus a 5 degree margin.
		// For circleSize 10 and size 10 this is 2·30° + 5° = 65°. The ratio must stay at or below
		// 1 for asin to return a number.
		if (drawCircle) {
			float circleSize = baseCircleSize / drawer.getPainter().getZoomLevel();
			circleAngle = (float) (2 * Math.asin(circleSize / (2 * size)));
			circleAngle += 5. / 180. * PConstants.PI;
		} else {
			// Without a marker a fixed 20 degree opening is left on each side of the zone center.
			circleAngle = (float)(20. / 180. * PConstants.PI);
		}
        painter.noFill();
		painter.stroke(color);
		painter.strokeWeight(width);

		painter.pushMatrix();
		painter.scale(1, 1);
		// Moving right by the radius puts the loop's center there, so the circle passes through
		// the zone center; rotating by PI turns angle 0 back toward the zone center.
		painter.translate((float) center.x, (float) center.y);
		painter.translate(size, 0);
		painter.rotate(PConstants.PI);
		// The arc spans circleAngle to 2π − circleAngle, so the opening of 2·circleAngle is
		// centered on the zone center.
		painter.arc(
				0, 0,
				2 * size, 2 * size,
				circleAngle, (float) (2 * Math.PI - circleAngle));
		// Rotating to the arc's end angle and stepping out by the radius moves the origin onto the
		// arc end, where the arrowhead is drawn.
		painter.rotate((float) (2 * Math.PI - circleAngle));
		painter.translate(size, 0);

		if (showArrow) {
			painter.rotate(PConstants.PI);

			// The head size is given in screen units and converted to drawing units, but it is
			// never longer than the loop radius.
			double arrowSize = Math.min(baseArrowSize / drawer.getPainter().getZoomLevel(), size);

			// The head is tilted by up to 30 degrees when the loop is small on screen: 30 · max(0,
			// 1 − zoom·size/125). With zoom 1 and size 50 this is 30 · 0.6 = 18 degrees; once
			// zoom·size reaches 125 there is no tilt.
			final double angle_correction =  30f * Math.max(0, 1 - drawer.getPainter().getZoomLevel() * size / 125f) * Math.PI / 180.;
			painter.rotate(-(float)angle_correction);

			// All four styles share the barb tip (±arrowSize·sin15, arrowSize·cos15); filled
			// styles turn fill on only for the shape and off again so later arcs stay unfilled,
			// and any other style draws no head.
			if (arrowStyle == RelationPainter.ArrowStyle.SINGLE) {
				painter.line(0, 0, -(float) (arrowSize * sin15), (float) (arrowSize * cos15));
			} else if (arrowStyle == RelationPainter.ArrowStyle.SINGLE_FILLED) {
				painter.fill(color);
				painter.beginShape();
				painter.vertex(0, 0);
				painter.vertex(-(float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(0, (float) (arrowSize * cos15));
				painter.vertex(0, 0);
				painter.endShape();
				painter.noFill();
			} else if (arrowStyle == RelationPainter.ArrowStyle.DOUBLE) {
				painter.line(0, 0, (float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.line(0, 0, -(float) (arrowSize * sin15), (float) (arrowSize * cos15));
			} else if (arrowStyle == RelationPainter.ArrowStyle.DOUBLE_FILLED) {
				painter.fill(color);
				painter.beginShape();
				painter.vertex(0, 0);
				painter.vertex((float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(-(float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(0, 0);
				painter.endShape();
				painter.noFill();
			}
		}

		painter.popMatrix();
	}

	/**
	 * Places the loop's label horizontally centered on the loop and offset from it vertically,
	 * with an optional background box, using the same drawing-unit sizes as the loop.
	 */
	private void displayIdentityLabel(ODAggregatorAttribute.DisplayRelationData relationData, float circleSize,
									  int color, float textSize, String label, float relationWidth) {
		PApplet painter = drawer.getPGraphics();
		// The zone center is reprojected first and the label anchor is offset from it in drawing
		// units, as the loop is drawn.
		Coordinate center = new Coordinate();
		ct.reproject(relationData.fromZone.getCenterX(), relationData.fromZone.getCenterY(), center);
		// circleSize / 2 is the loop radius, and the loop's center lies that far right of the zone
		// center.
		float x = (float)center.x + circleSize / 2;
		// offset the label beyond the loop, including the line width and a small zoom-independent gap
		float y = (float)center.y + (circleSize + relationWidth +  8 / zoomLevel) / 2;
		// The label is measured at its on-screen size and the width converted back to drawing
		// units by dividing by zoomLevel; the size is then set to the drawing-unit textSize before
		// drawing.
		painter.textSize(textSize * zoomLevel);
		float width = painter.textWidth(label) / zoomLevel;

		painter.textAlign(PConstants.CENTER);
		painter.textSize(textSize);
		painter.pushMatrix();
		// After scale(1, -1) a drawing-space y maps to -y, so translating by -y still puts the
		// anchor at (x, y) while the text is drawn with y flipped.
		painter.scale(1, -1);
		painter.translate(x, -y);

		if (hasBackground) {
			painter.noStroke();
			painter.fill(backgroundColor, ColorUtils.getAlpha(backgroundColor));
			// The box is centered half a line height above the baseline so it covers the glyphs,
			// padded by 4 / zoomLevel in total, that is 2 screen units per side; the origin then
			// returns to the baseline for the text.
			painter.translate(0, -fontHeight * textSize * 0.5f);
			painter.rectMode(PConstants.CENTER);
			painter.rect(0, 0, width + 4 / zoomLevel, fontHeight * textSize + 4 / zoomLevel);
			painter.translate(0, fontHeight * textSize * 0.5f);
		}

		painter.fill(color, ColorUtils.getAlpha(color));
		painter.text(label, 0, 0);

		painter.popMatrix();
	}

	/**
	 * Display settings attributes are searched first and the layer's OD attributes manager only as
	 * a fallback, so a settings attribute hides an OD attribute of the same name.
	 */
	public Attribute getAttributeByName(String attributeName) {
		Attribute attribute = ((ODAggregatorLayer) layer).getDisplaySettingsData().getAttributeByName(attributeName);
		if (attribute == null)
			return ((ODAggregatorLayer) layer).getODAttributesManager().getAttributeByName(attributeName);

		return attribute;
	}

	/**
	 * OD attributes are read per pair: the from-zone's outgoingData maps the destination zone to a
	 * record index, and a missing destination (index -1) yields 0. Other attributes are read at
	 * the current time from the zone chosen by getAggregationZoneFromAttribute and must be numeric
	 * zone attributes for the cast to succeed.
	 */
	private double getNumericValue(AggregationZone fromZone, AggregationZone toZone, Attribute attribute) {
		if (attribute instanceof ODAggregatorAttribute) {
			ODZoneData zoneData = ((ODAggregatorAttribute) attribute).getODZoneData(fromZone.getId());

			int index = zoneData.outgoingData.getOrDefault(toZone, -1);
			if (index < 0)
				return 0;

			((ODAggregatorAttribute) attribute).loadODData(index, odData);
			return odData.value;
		}

		AggregationZone zone = getAggregationZoneFromAttribute(attribute, fromZone, toZone);
		return ((NumericAggregationZoneAttribute) attribute).getValue(zone, time);
	}

	/**
	 * The base color comes from the numeric mapping if present, else the discrete one, else the
	 * default; transparency is then chosen the same way, so defaultTransparency applies only when
	 * no transparency mapping exists.
	 */
	private int getColor(AggregationZone fromZone, AggregationZone toZone) {
		int color = defaultColor;

		if (numericColorMapping != null)
			color = numericColorMapping.getColor(getNumericValue(fromZone, toZone, colorAttribute));
		else if (discreteColorMapping != null) {
			AggregationZone zone = getAggregationZoneFromAttribute(colorAttribute, fromZone, toZone);
			color = discreteColorMapping.getColor(((DiscreteAggregationZoneAttribute) colorAttribute).getValue(zone, time));
		}

		if (numericTransparencyMapping != null) {
			float transparency = numericTransparencyMapping.getValue(getNumericValue(fromZone, toZone, transparencyAttribute));
			color = ColorUtils.applyTransparency(color, transparency);
		} else if (discreteTransparencyMapping != null) {
			AggregationZone zone = getAggregationZoneFromAttribute(transparencyAttribute, fromZone, toZone);
			float transparency = discreteTransparencyMapping.getValue(((DiscreteAggregationZoneAttribute) transparencyAttribute).getValue(zone, time));
			color = ColorUtils.applyTransparency(color, transparency);
		} else {
			color = ColorUtils.applyTransparency(color, defaultTransparency);
		}
		return color;
	}

	/**
	 * Width chooses its mapping by the attribute's type rather than by which mapping is non-null.
	 * Dividing by zoomLevel keeps the configured screen width: width 2 at zoom 4 becomes 0.5
	 * drawing units.
	 */
	private float getWidth(AggregationZone fromZone, AggregationZone toZone) {
		float width = defaultWidth;
		if (widthAttribute instanceof NumericAttribute) {
			width = numericWidthMapping.getValue(getNumericValue(fromZone, toZone, widthAttribute));
		} else if (widthAttribute instanceof DiscreteAttribute) {
			AggregationZone zone = getAggregationZoneFromAttribute(widthAttribute, fromZone, toZone);
			width = discreteWidthMapping.getValue(((DiscreteAggregationZoneAttribute) widthAttribute).getValue(zone, time));
		}
		width /= zoomLevel;
		return width;
	}

	/**
	 * The arrow size stays in screen units; displayIdentityRelation divides it by the zoom level
	 * itself, while straight relations pass it to the painter unchanged.
	 */
	private float getArrowSize(AggregationZone fromZone, AggregationZone toZone) {
		float size = defaultArrowSize;
		if (arrowSizeAttribute instanceof NumericAttribute) {
			size = numericArrowSizeMapping.getValue(getNumericValue(fromZone, toZone, arrowSizeAttribute));
		} else if (arrowSizeAttribute instanceof DiscreteAttribute) {
			AggregationZone zone = getAggregationZoneFromAttribute(arrowSizeAttribute, fromZone, toZone);
			size = discreteArrowSizeMapping.getValue(((DiscreteAggregationZoneAttribute) arrowSizeAttribute).getValue(zone, time));
		}
		return size;
	}

	/**
	 * Numeric mapping is tried before discrete, as for the color; a mapping that yields no option
	 * keeps the default painter, so this returns null only if the default painter is null.
	 */
	RelationPainter getRelationPainter(AggregationZone fromZone, AggregationZone toZone) {
		RelationPainter painter = defaultPainter;
		if (numericOptionMapping != null) {
			Option<RelationPainter> option = numericOptionMapping.getValue(getNumericValue(fromZone, toZone, optionAttribute));
			if (option != null)
				painter = option.get();
		} else if (discreteOptionMapping != null) {
			AggregationZone zone = getAggregationZoneFromAttribute(optionAttribute, fromZone, toZone);
			Option<RelationPainter> option = discreteOptionMapping.getValue(((DiscreteAggregationZoneAttribute) optionAttribute).getValue(zone, time));
			if (option != null)
				painter = option.get();
		}
		return painter;
	}

	/**
	 * Label color follows the same two-step rule as getColor, using the label groups and
	 * defaultLabelTransparency.
	 */
	private int getLabelColor(AggregationZone fromZone, AggregationZone toZone) {
		int color = defaultLabelColor;

		if (numericRelationLabelColorMapping != null)
			color = numericRelationLabelColorMapping.getColor(getNumericValue(fromZone, toZone, relationLabelColorAttribute));
		else if (discreteRelationLabelColorMapping != null) {
			AggregationZone zone = getAggregationZoneFromAttribute(relationLabelColorAttribute, fromZone, toZone);
			color = discreteRelationLabelColorMapping.getColor(((DiscreteAggregationZoneAttribute) relationLabelColorAttribute).getValue(zone, time));
		}

		if (numericRelationLabelTransparencyMapping != null) {
			float transparency = numericRelationLabelTransparencyMapping.getValue(getNumericValue(fromZone, toZone, relationLabelTransparencyAttribute));
			color = ColorUtils.applyTransparency(color, transparency);
		} else if (discreteRelationLabelTransparencyMapping != null) {
			AggregationZone zone = getAggregationZoneFromAttribute(relationLabelTransparencyAttribute, fromZone, toZone);
			float transparency = discreteRelationLabelTransparencyMapping.getValue(((DiscreteAggregationZoneAttribute) relationLabelTransparencyAttribute).getValue(zone, time));
			color = ColorUtils.applyTransparency(color, transparency);
		} else {
			color = ColorUtils.applyTransparency(color, defaultLabelTransparency);
		}

		return color;
	}

	/**
	 * Dividing by zoomLevel gives a drawing-unit size that looks constant on screen; visit
	 * multiplies it back when labels scale with zoom.
	 */
	private float getLabelSize(AggregationZone fromZone, AggregationZone toZone) {
		float size = defaultLabelSize;
		if (relationLabelSizeAttribute instanceof NumericAttribute) {
			size = numericRelationLabelSizeMapping.getValue(getNumericValue(fromZone, toZone, relationLabelSizeAttribute));
		} else if (relationLabelSizeAttribute instanceof DiscreteAttribute) {
			AggregationZone zone = getAggregationZoneFromAttribute(relationLabelSizeAttribute, fromZone, toZone);
			size = discreteRelationLabelSizeMapping.getValue(((DiscreteAggregationZoneAttribute) relationLabelSizeAttribute).getValue(zone, time));
		}
		size /= zoomLevel;
		return size;
	}

	/**
	 * Relation attributes name the end they describe: FROM reads the origin zone and TO the
	 * destination; any other type, and any non-relation attribute, reads the origin zone.
	 */
	static AggregationZone getAggregationZoneFromAttribute(Attribute attribute, AggregationZone fromZone, AggregationZone toZone) {
		if (attribute instanceof RelationAggregatorAttribute) {
			switch (((RelationAggregatorAttribute) attribute).getRelationAttributeType()) {
				case FROM:
					return fromZone;
				case TO:
					return toZone;
				default:
					return fromZone;
			}
		} else {
			return fromZone;
		}
	}
}
