/*
 * Draws each transit schedule relation handed over by an area quadtree, either as a line between
 * two projected stops or as a loop beside a stop whose relation starts and ends there, with an
 * optional label. The constructor reads the display settings once into fixed defaults and
 * attribute-driven numeric mappings for painter, color, transparency, width, arrow size and label
 * color, transparency and size, and sets up the font that gives the label metrics. Each visit call
 * picks a painter, projects both endpoints into the shared from and to fields, works out the style
 * values through the private getters, and then draws the loop itself or hands the work to the
 * painter. Because from and to are overwritten on every call, visits on one instance must not
 * overlap.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.display;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.relations.painters.NoRelationPainter;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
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
import processing.core.PFont;

public class TransitScheduleRelationDisplayVisitor extends AbstractDisplayVisitor<Attribute, RelationPainter> implements
        VisualAreaQuadTree.Visitor<DisplayRelationData> {

	/**
	 * Sine and cosine of 15 degrees (PI / 12), used to splay the arrowhead legs of the self-loop
	 * 15 degrees off its axis. For an arrow size of 10, a leg ends at about (-2.59, 9.66).
	 */
	private static double sin15 = Math.sin(Math.PI / 12);
	private static double cos15 = Math.cos(Math.PI / 12);

	/**
	 * Scratch coordinates that reproject fills on every visit, so no new objects are made per
	 * relation; their values are valid only during the current visit.
	 */
	private final Coordinate from = new Coordinate();
	private final Coordinate to = new Coordinate();
	
	private final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;
	private final CoordinateTransformation ct;
	private final RelationPainter defaultPainter;
	private final int defaultColor;
	private final float defaultTransparency;
	private final float defaultWidth;
	private final float defaultArrowSize;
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
	private final float fontAscent;
	private final float fontDescent;
	private final float fontHeight;
	
	private final boolean relationLabelScaleWithZoom;
	private final boolean relationLabelScaleWithZoomUseLowerLimit;
	private final float relationLabelScaleWithZoomLowerLimit;

	public TransitScheduleRelationDisplayVisitor(ViaDrawer drawer,
			AnalyzedTransitRoutesDisplaySettingsData displaySettingsData,
			CoordinateTransformation ct, float time) {
		super(drawer, null, time);

		this.displaySettingsData = displaySettingsData;
		this.ct = ct;

		OptionGroup<RelationPainter> optionGroup = displaySettingsData.relationOptionGroup;
		ColorGroup colorGroup = displaySettingsData.relationColorGroup;
		FloatGroup transparencyGroup = displaySettingsData.relationTransparencyGroup;
		FloatGroup widthGroup = displaySettingsData.relationWidthGroup;
		FloatGroup arrowSizeGroup = displaySettingsData.relationArrowSizeGroup;

		// Used whenever no numeric option mapping exists or the mapping returns no option for a
		// relation's value.
		this.defaultPainter = optionGroup.optionFixed.get();
		this.defaultColor = colorGroup.colorFixed;
		this.defaultTransparency = transparencyGroup.floatFixed;
		this.defaultWidth = widthGroup.floatFixed;
		this.defaultArrowSize = arrowSizeGroup.floatFixed;

		// The getters below use only the numeric mappings from these data objects, and they test
		// them for null to decide between mapped and fixed values.
		AbstractDisplayVisitor.OptionData<Attribute, RelationPainter> optionData
                = getOptionGroupData(optionGroup);
		this.optionAttribute = optionData.attribute;
		this.discreteOptionMapping = optionData.discreteOptionMapping;
		this.numericOptionMapping = optionData.numericOptionMapping;

		AbstractDisplayVisitor.ColorData<Attribute> colorData = getColorGroupData(colorGroup);
		this.colorAttribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		AbstractDisplayVisitor.FloatData<Attribute> transparencyData = getFloatGroupData(transparencyGroup);
		this.transparencyAttribute = transparencyData.attribute;
		this.discreteTransparencyMapping = transparencyData.discreteFloatMapping;
		this.numericTransparencyMapping = transparencyData.numericFloatMapping;

		AbstractDisplayVisitor.FloatData<Attribute> widthData = getFloatGroupData(widthGroup);
		this.widthAttribute = widthData.attribute;
		this.discreteWidthMapping = widthData.discreteFloatMapping;
		this.numericWidthMapping = widthData.numericFloatMapping;

		AbstractDisplayVisitor.FloatData<Attribute> arrowSizeData = getFloatGroupData(arrowSizeGroup);
		this.arrowSizeAttribute = arrowSizeData.attribute;
		this.discreteArrowSizeMapping = arrowSizeData.discreteFloatMapping;
		this.numericArrowSizeMapping = arrowSizeData.numericFloatMapping;

		this.relationLabelScaleWithZoom = displaySettingsData.relationLabelScaleWithZoom;
		this.relationLabelScaleWithZoomUseLowerLimit = displaySettingsData.relationLabelScaleWithZoomUseLowerLimit;
		this.relationLabelScaleWithZoomLowerLimit = displaySettingsData.relationLabelScaleWithZoomLowerLimit;

		LabelGroup relationLabelTextGroup = displaySettingsData.relationLabelTextGroup;
		ColorGroup relationLabelColorGroup = displaySettingsData.relationLabelColorGroup;
		FloatGroup relationLabelTransparencyGroup = displaySettingsData.relationLabelTransparencyGroup;
		FontGroup relationLabelFontGroup = displaySettingsData.relationLabelFontGroup;
		FloatGroup relationLabelSizeGroup = displaySettingsData.relationLabelSizeGroup;

		this.defaultLabelColor = relationLabelColorGroup.colorFixed;
		this.defaultLabelTransparency = relationLabelTransparencyGroup.floatFixed;
		// Falls back to the drawer's preferred font when the group names none, and
		// getBestFontMatch then resolves either name to a usable font.
		this.defaultFontName = FontUtils.getBestFontMatch(relationLabelFontGroup.fontName != null ? relationLabelFontGroup.fontName
                : drawer.getPainter().getPreferences().getFontname());
		this.defaultLabelSize = relationLabelSizeGroup.floatFixed;

		this.relationLabelProvider = new RelationLabelProvider(relationLabelTextGroup, this.displaySettingsData
                .getRelationAttributesManager());

		AbstractDisplayVisitor.ColorData<Attribute> relationLabelColorData = getColorGroupData(relationLabelColorGroup);
		this.relationLabelColorAttribute = relationLabelColorData.attribute;
		this.discreteRelationLabelColorMapping = relationLabelColorData.discreteColorMapping;
		this.numericRelationLabelColorMapping = relationLabelColorData.numericColorMapping;

		// A background is drawn behind labels only when the background group is set to a fixed
		// color; any other type means no background.
		this.hasBackground = displaySettingsData.relationLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
		this.backgroundColor = displaySettingsData.relationLabelBackgroundColorGroup.colorFixed;

		AbstractDisplayVisitor.FloatData<Attribute> relationLabelTransparencyData = getFloatGroupData(relationLabelTransparencyGroup);
		this.relationLabelTransparencyAttribute = relationLabelTransparencyData.attribute;
		this.discreteRelationLabelTransparencyMapping = relationLabelTransparencyData.discreteFloatMapping;
		this.numericRelationLabelTransparencyMapping = relationLabelTransparencyData.numericFloatMapping;

		AbstractDisplayVisitor.FloatData<Attribute> labelSizeData = getFloatGroupData(relationLabelSizeGroup);
		this.relationLabelSizeAttribute = labelSizeData.attribute;
		this.discreteRelationLabelSizeMapping = labelSizeData.discreteFloatMapping;
		this.numericRelationLabelSizeMapping = labelSizeData.numericFloatMapping;

		// The font is created at the fixed label size and set on the inherited applet so that its
		// ascent and descent can be read. The text size is scaled by the zoom level, and abs keeps
		// it positive.
		PFont font = p.createFont(this.defaultFontName, this.defaultLabelSize);
		p.textFont(font);
		p.textSize(Math.abs(this.defaultLabelSize) * this.zoomLevel);

		fontAscent = font.ascent() * this.zoomLevel;
		fontDescent = font.descent() * this.zoomLevel;
		// Zoom cancels out here, so fontHeight equals ascent plus descent. For example, ascent
		// 0.8, descent 0.2 and zoom 2 give fontAscent 1.6, fontDescent 0.4 and fontHeight 1.0.
		// Later code multiplies this value by a text size.
		fontHeight = (fontAscent + fontDescent) / this.zoomLevel;
	}

	public void visit(DisplayRelationData relationData) {
		if (relationData == null) {
			return;
		}

		// When relations are hidden, nothing is drawn, not even labels.
		if (this.displaySettingsData.showRelations) {

			RelationPainter p = this.getRelationPainter(relationData);

			// A NoRelationPainter ends the visit before projection, so neither the relation nor
			// its label is drawn.
			if (!(p instanceof NoRelationPainter)) {
				// Project to pixel coordinates:
				this.ct.reproject(relationData.fromX(), relationData.fromY(), from);
				this.ct.reproject(relationData.toX(), relationData.toY(), to);

				int relationColor = this.getColor(relationData);
				float relationWidth = this.getWidth(relationData);
				float relationArrowSize = this.getArrowSize(relationData);

				// textSize stays 0 and showLabel becomes false when labels are switched off.
				float textSize = 0;
				boolean showLabel = true;
				if (this.displaySettingsData.showRelationLabels) {
					textSize = this.getLabelSize(relationData);
					if (this.relationLabelScaleWithZoom) {
						// getLabelSize has already divided by zoomLevel, so this brings textSize
						// back to the mapped size. The lower-limit test then multiplies by zoom
						// once more: a size of 10 at zoom 0.5 is tested as 5, and with a limit of
						// 8 the label is hidden.
						textSize = textSize * this.zoomLevel;

						if (this.relationLabelScaleWithZoomUseLowerLimit) {
							if (textSize * this.zoomLevel < this.relationLabelScaleWithZoomLowerLimit) {
								showLabel = false;
							}
						}
					}
				} else {
					showLabel = false;
				}


				// Equal endpoints mark a relation from a station to itself. A straight line of
				// zero length would not show, so a loop is drawn instead.
				if (relationData.from().equals(relationData.to())) {

                    // relation from station to itself, so we are going around the station circle

                    float relationCircleSize = 100;
                    // The loop and its label are drawn here rather than through the chosen
                    // painter. Only the fact that the painter is not a NoRelationPainter decides
                    // that they are drawn.
                    this.displayIdentityRelation(relationData, relationCircleSize, relationColor, relationWidth, this.displaySettingsData.showArrow, relationArrowSize, this.displaySettingsData.drawCircle, this.displaySettingsData.circleRadius, this.displaySettingsData.arrowStyle);

                    if (showLabel) {
                        int labelColor = this.getLabelColor(relationData);
                        String label = this.relationLabelProvider.get(relationData, this.time);

                        this.displayIdentityLabel(relationData, relationCircleSize, labelColor, textSize, label, relationWidth);
                    }
                }
                else {
                    p.displayRelation(this.drawer, (float) from.x, (float) from.y, (float) to.x, (float) to.y, relationColor, relationWidth, this.displaySettingsData.showArrow, relationArrowSize, this.displaySettingsData.drawCircle, this.displaySettingsData.circleRadius, this.displaySettingsData.arrowStyle);

                    if (showLabel) {
                        int labelColor = this.getLabelColor(relationData);

                        // When the label color is not visible, the label text is never fetched and
                        // nothing is drawn.
                        if (ColorUtils.isVisible(labelColor)) {
                            String label = this.relationLabelProvider.get(relationData, this.time);

                            p.displayLabel(this.drawer, (float) from.x, (float) from.y, (float) to.x, (float) to.y,
                                labelColor, textSize, this.hasBackground, this.backgroundColor, label, this.fontHeight,
                                relationWidth);
                        }
                    }
                }
			}
		}
	}

	/**
	 * Draws a circular loop of diameter baseSize that touches the station, with a gap where it
	 * meets the station. An arrowhead can be placed at the loop's end. All transforms are undone
	 * by the closing popMatrix.
	 */
	private void displayIdentityRelation(DisplayRelationData relationData, float baseSize, int color, float width, boolean showArrow, float baseArrowSize, boolean drawCircle, float baseCircleSize, RelationPainter.ArrowStyle arrowStyle) {
        PApplet painter = this.drawer.getPGraphics();

        Coordinate center = new Coordinate();

        this.ct.reproject(relationData.fromX(), relationData.fromY(), center);

        float size = baseSize / 2.0f;
        float circleAngle = 0.0f;

        if (drawCircle) {
            // The station circle radius is converted into drawing units with the painter's own
            // zoom level.
            float circleSize = baseCircleSize / this.drawer.getPainter().getZoomLevel();

            // A chord spanning angle θ on a circle of radius size has length 2 * size * sin(θ /
            // 2), so this angle makes the arc end at a distance circleSize from the station. With
            // size 50 and circleSize 10, the angle is about 0.200 rad, or 0.288 rad once 5 degrees
            // are added. If circleSize exceeds 2 * size, asin returns NaN.
            circleAngle = (float) (2 * Math.asin(circleSize / (2.0f * size)));

            // +5 degrees...
            circleAngle = circleAngle + 0.08726646f;
        }
        else {
            // No circle-> only 20 degrees angle
            circleAngle = 0.34906584f;
        }

        painter.noFill();
        painter.stroke(color);
        painter.strokeWeight(width);

        painter.pushMatrix();
        painter.scale(1, 1);
        // Moves the origin to the loop's centre, one radius to the right of the station. The
        // half-turn then points angle 0 back at the station, so the arc from circleAngle to 2π −
        // circleAngle leaves its gap centred on the station.
        painter.translate((float) center.x, (float) center.y);
        painter.translate(size, 0.0f);
        painter.rotate(PApplet.PI);
        painter.arc(0.0f, 0.0f, 2.0f * size, 2.0f * size, circleAngle, (float) (2 * Math.PI - circleAngle));

        // Turns to the arc's end angle and steps out by one radius, which puts the origin at the
        // end point of the arc so the arrowhead is drawn there.
        painter.rotate((float) (2 * Math.PI - circleAngle));
        painter.translate(size, 0.0f);

        if (showArrow) {
            painter.rotate(PApplet.PI);

            // Bound maximal arrow size (automatically) by circle radius
            double arrowSize = Math.min(baseArrowSize / this.drawer.getPainter().getZoomLevel(), size);
            // Tilt the arrow by up to 30 degrees for small circles
            double angle_correction = 30 * Math.max(0.0f, (1 - this.drawer.getPainter().getZoomLevel() * size / 125)) * Math.PI / 180;

            painter.rotate(-(float)angle_correction);

            // Each leg runs from the arc tip to (±arrowSize·sin15, arrowSize·cos15). The SINGLE
            // styles use only the left leg, and SINGLE_FILLED closes it against the axis. Any
            // style not tested here draws no head.
            if (arrowStyle == RelationPainter.ArrowStyle.SINGLE) {
                painter.line(0, 0, -(float) (arrowSize * sin15), (float) (arrowSize * cos15));
            } else if (arrowStyle == RelationPainter.ArrowStyle.SINGLE_FILLED) {
                // fill is reset to noFill after each filled shape, because the loop arcs rely on
                // noFill.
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
	 * Writes the self-loop's label centred horizontally on the loop and offset from the station by
	 * half the loop height plus the stroke width and 8 / zoomLevel of padding.
	 */
	private void displayIdentityLabel(DisplayRelationData relationData, float circleSize, int color, float textSize, String label, float relationWidth) {
        PApplet painter = this.drawer.getPGraphics();

        Coordinate center = new Coordinate();

        this.ct.reproject(relationData.fromX(), relationData.fromY(), center);

        float x = (float) center.x + circleSize / 2.0f;
        float y = (float) center.y + (circleSize + relationWidth + 8.0f / this.zoomLevel) / 2.0f;

        // The width is measured at the zoom-scaled size and then divided by zoom, which gives it
        // in drawing units for the background box. Text is then drawn at the unscaled size.
        painter.textSize(textSize * this.zoomLevel);

        float width = painter.textWidth(label) / this.zoomLevel;

        painter.textAlign(PApplet.CENTER);
        painter.textSize(textSize);

        painter.pushMatrix();
        // The y axis is flipped so the text is not mirrored, and the translation uses -y to make
        // up for the flip.
        painter.scale(1, -1);
        painter.translate(x, -y);
        if (this.hasBackground) {
            painter.noStroke();
            painter.fill(this.backgroundColor, ColorUtils.getAlpha(this.backgroundColor));

            // Shifts up by half the text height so the centred box covers the glyphs, draws the
            // box with 4 / zoomLevel padding, then shifts back down to the baseline.
            painter.translate(0.0f, -fontHeight * textSize * 0.5f);

            painter.rectMode(PApplet.CENTER);
            painter.rect(0.0f, 0.0f, width + 4.0f / this.zoomLevel, fontHeight * textSize + 4.0f / this.zoomLevel);
            painter.translate(0.0f, fontHeight * textSize * 0.5f);
        }
        painter.fill(color, ColorUtils.getAlpha(color));
        painter.text(label, 0.0f, 0.0f);

        painter.popMatrix();
    }

	/**
	 * Resolves names against the relation attributes manager of the display settings.
	 */
	public Attribute getAttributeByName(String attributeName) {
		return this.displaySettingsData.getRelationAttributesManager().getAttributeByName(attributeName);
	}

	/**
	 * The attribute is cast to NumericTransitRelationAttribute, so any other attribute type throws
	 * ClassCastException. The value depends on the relation id and the visitor's time.
	 */
	private double getNumericValue(DisplayRelationData displayRelationData, Attribute attribute) {
		return ((NumericTransitRelationAttribute)attribute)
				.getValue(displayRelationData.id(), this.time);
	}

	/**
	 * Takes the mapped color when a numeric color mapping exists and the fixed color otherwise. A
	 * transparency is then always applied, either mapped from its own attribute or the fixed
	 * default.
	 */
	private int getColor(DisplayRelationData displayRelationData) {
		int color = this.defaultColor;
		if (this.numericColorMapping != null) {
			color = this.numericColorMapping.getColor(this
					.getNumericValue(displayRelationData, this.colorAttribute));
		}
		if (this.numericTransparencyMapping != null) {
			float transparency = this.numericTransparencyMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.transparencyAttribute));
			color = ColorUtils.applyTransparency(color, transparency);
		} else {
			color = ColorUtils.applyTransparency(color,
                    this.defaultTransparency);
		}
		return color;
	}

	private float getWidth(DisplayRelationData displayRelationData) {
		float width = this.defaultWidth;
		// This branch depends on the attribute type rather than on whether numeric mappings exist.
		// The result is divided by zoomLevel, so a width of 4 at zoom 2 becomes 2.
		if (this.widthAttribute instanceof NumericAttribute) {
			width = this.numericWidthMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.widthAttribute));
		}
		width = width / this.zoomLevel;
		return width;
	}

	private float getArrowSize(DisplayRelationData displayRelationData) {
		float size = this.defaultArrowSize;
		// Unlike width, the arrow size is not divided by zoom here. displayIdentityRelation
		// divides it by the painter's zoom level itself.
		if (this.arrowSizeAttribute instanceof NumericAttribute) {
			size =  this.numericArrowSizeMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.arrowSizeAttribute));
		}
		return size;
	}

	/**
	 * Has package access. A null option from the mapping keeps the default painter.
	 */
	RelationPainter getRelationPainter(DisplayRelationData displayRelationData) {
		RelationPainter painter = this.defaultPainter;
		if (this.numericOptionMapping != null) {
			Option<RelationPainter> option = this.numericOptionMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.optionAttribute));
			if (option != null) {
				painter = option.get();
			}
		}
		return painter;
	}

	/**
	 * Follows the same steps as getColor, using the label color and label transparency attributes
	 * and defaults.
	 */
	private int getLabelColor(DisplayRelationData displayRelationData) {
		int color = this.defaultLabelColor;
		if (this.numericRelationLabelColorMapping != null) {
			color = this.numericRelationLabelColorMapping.getColor(this
					.getNumericValue(displayRelationData,
                            this.relationLabelColorAttribute));
		}
		if (this.numericRelationLabelTransparencyMapping != null) {
			float transparency = this.numericRelationLabelTransparencyMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.relationLabelTransparencyAttribute));
			color = ColorUtils.applyTransparency(color, transparency);
		} else {
			color = ColorUtils.applyTransparency(color,
                    this.defaultLabelTransparency);
		}

		return color;
	}

	private float getLabelSize(DisplayRelationData displayRelationData) {
		float size = this.defaultLabelSize;
		if (this.relationLabelSizeAttribute instanceof NumericAttribute) {
			size = this.numericRelationLabelSizeMapping
					.getValue(this.getNumericValue(displayRelationData,
                            this.relationLabelSizeAttribute));
		}
		// The division by zoomLevel is reversed in visit when labels scale with zoom.
		size = size / this.zoomLevel;
		return size;
	}
}
