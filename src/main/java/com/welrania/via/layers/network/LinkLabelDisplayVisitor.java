/*
 * Draws a text label on each visible link at its midpoint, rotated along the link and shifted to
 * one side by the layer's link offset. The constructor reads the display settings once. It
 * resolves label colour, label transparency and link width each to a numeric mapping, a discrete
 * mapping or a fixed default, then builds the font and sets the Processing text state.
 * visit(index) is then called per link: it loads the link into a reused buffer, gets the text from
 * LinkLabelProvider, evaluates the mappings through NetworkUtils and draws. The link and position
 * buffers are shared across calls, so visits must run one at a time.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaDrawer;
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

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Visitor implementation for efficient displaying of link labels.
 *
 */
class LinkLabelDisplayVisitor extends LinkDisplayVisitor {
	private final LinkLabelProvider linkLabelProvider;
	private final LinkAttribute linkLabelColorAttribute;
	private final LinkAttribute linkLabelTransparencyAttribute;
	private final LinkAttribute linkWidthAttribute;
	private final AggregationType linkLabelTextAggregation;
	private final AggregationType linkLabelColorAggregation;
	private final AggregationType linkLabelTransparencyAggregation;
	private final AggregationType linkWidthAggregation;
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
    private final float basicStrokeWidth;
    private final float linkOffset;
	private final PFont font;
    private final float fontHeight;
    /**
     * Single reusable buffer that loadLink overwrites on every visit, so its contents always
     * belong to the most recent index.
     */
    private final LinkImpl link = new LinkImpl(2, new float[4], null);
	private final boolean scaleWithZoom;
    private final boolean useLowerLimit;
    private final boolean labelsVisible;
    private final boolean fullyCentered;
    private final float lowerLimit;
	private final float usedZoomLevel;
	private final NetworkCollapseData collapseData;
	private final boolean hasBackground;
	private final int backgroundColor;
	/**
	 * Reused output object for calcPositionOnLink, refilled for every label drawn.
	 */
	com.welrania.via.data.network.Link.Position linkPosition = new com.welrania.via.data.network.Link.Position();

	@SuppressWarnings("unchecked")
    LinkLabelDisplayVisitor(ViaDrawer drawer, NetworkLayerImpl layer, float time) {
        super(drawer, layer, time);
		this.collapseData = layer.collapseData;
		ColorGroup colorGroup = layer.displaySettingsData.linkLabelColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.linkLabelTransparencyGroup;
        FontGroup fontGroup = layer.displaySettingsData.linkLabelFontGroup;
        FloatGroup widthGroup = layer.displaySettingsData.linkWidthGroup;
        defaultLinkLabelColor = colorGroup.colorFixed;
        defaultLinkLabelTransparency = transparencyGroup.floatFixed;
        defaultLinkLabelFont = fontGroup.fontName;
        defaultLinkLabelFontSize = fontGroup.fontSize;
        defaultLinkWidth = widthGroup.floatFixed;
        linkLabelProvider = new LinkLabelProvider(layer, layer.displaySettingsData.linkLabelTextGroup, (AttributesManager) layer.getLinkAttributesManager());
		linkLabelTextAggregation = layer.displaySettingsData.linkLabelTextAggregation;
        hasBackground = layer.displaySettingsData.linkLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
        backgroundColor = layer.displaySettingsData.linkLabelBackgroundColorGroup.colorFixed;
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
        // Dividing by zoomLevel converts the slider-based width into world units that keep a
        // constant on-screen thickness.
        basicStrokeWidth = NetworkUtils.convertSliderToStrokeWidth(layer.displaySettingsData.linkSizeFactor) / zoomLevel;
        float off = NetworkUtils.getAdjustedOffset(layer.displaySettingsData.getOffset(), layer.isWGS84);
        // Only when both combine options are set does visit halve the stroke-width term in the
        // label offset.
        if(layer.displaySettingsData.combineParallelLinks && layer.displaySettingsData.combineOppositeLinks) {
            fullyCentered = true;
        }
        else {
            fullyCentered = false;
        }
        linkOffset = off;
        float fontSize = defaultLinkLabelFontSize;
        String fontName = defaultLinkLabelFont;
        // Without a font name in the group, the painter's preferred font is used before matching
        // to an available font.
        if (fontName == null) {
            fontName = drawer.getPainter().getPreferences().getFontname();
        }
        fontName = FontUtils.getBestFontMatch(fontName);
        font = drawer.getPainter().createFont(fontName, fontSize);
        // Font, alignment, noStroke and rect mode are set once here; visit relies on them and only
        // changes fill, plus stroke in one colour branch.
        p.textFont(font);
        p.textAlign(PApplet.CENTER);
        // With scaleWithZoom the sizes are not divided by zoom, so text grows and shrinks with the
        // map. Otherwise, for example font 12 at zoom 2, textSize becomes 6 world units, which is
        // still 12 on screen.
        if(scaleWithZoom) {
            usedZoomLevel = 1f;
        }
        else {
            usedZoomLevel = zoomLevel;
        }
        // Labels are hidden only when scaling with zoom, using the lower limit, and the on-screen
        // size falls below it: font 12 at zoom 0.5 gives 6, which is hidden under a limit of 8.
        // visit does not check this; callers read it through areLabelsVisible.
        labelsVisible = !scaleWithZoom || !useLowerLimit || fontSize * zoomLevel >= lowerLimit;
        fontSize = fontSize / usedZoomLevel;
        // Height of the font's ascent converted to world units at the used zoom; it drives both
        // the label offset and the background box.
        fontHeight = font.ascent() * font.getSize() / usedZoomLevel;
        p.textSize(fontSize);
        p.noStroke();
        p.rectMode(PApplet.CENTER);
    }

    public boolean areLabelsVisible() {
        return labelsVisible;
    }

    @Override
    public void visit(int index) {
        networkData.loadLink(index, link);
        // Links that NetworkCollapseData has folded into a base link are not labelled, so each
        // combined group gets at most one label through its base link.
        if(collapseData == null || collapseData.ignoreLink(link.getId())) {
            return;
        }
        String value = linkLabelProvider.get(link, time, linkLabelTextAggregation);
        boolean showLabel = value != null;
	    if (showLabel) {
            float linkDx = link.getToX() - link.getFromX();
            float linkDy = link.getToY() - link.getFromY();
            float linkLength = (float) Math.sqrt(linkDx * linkDx + linkDy * linkDy);
            float labelWidth = p.textWidth(value);
            // Adds 4 screen pixels of padding. A label that does not fit is skipped: on a link 50
            // units long at zoom 1, a label 48 wide needs 52 and is not drawn.
            float labelAndBackgroundWidth = labelWidth + 4f / usedZoomLevel;
            if(labelAndBackgroundWidth > linkLength) {
                return;
            }
            // Each of colour, transparency and width uses the numeric mapping if present, else the
            // discrete mapping, else the fixed default.
            int c = defaultLinkLabelColor;
            if (numericColorMapping != null) {
                c = numericColorMapping.getColor(getLinkValue((NumericLinkAttribute) linkLabelColorAttribute,
                        linkLabelColorAggregation));
                p.stroke(c);
            } else if (discreteColorMapping != null) {
                c = discreteColorMapping.getColor(getLinkValue((DiscreteLinkAttribute) linkLabelColorAttribute,
                        linkLabelColorAggregation));
            }
            float t = defaultLinkLabelTransparency;
            if (numericTransparencyMapping != null) {
                t = numericTransparencyMapping.getValue(getLinkValue((NumericLinkAttribute) linkLabelTransparencyAttribute, linkLabelTransparencyAggregation));
            } else if (discreteTransparencyMapping != null) {
                t = discreteTransparencyMapping.getValue(getLinkValue((DiscreteLinkAttribute) linkLabelTransparencyAttribute, linkLabelTransparencyAggregation));
            }
            // After the transparency is applied, nothing is drawn for a colour that ColorUtils
            // reports as not visible.
            c = ColorUtils.applyTransparency(c, t);
            if (ColorUtils.isVisible(c)) {
                float linkStrokeWidth = 0;
                if (numericWidthMapping != null) {
                    linkStrokeWidth = numericWidthMapping.getValue(getLinkValue((NumericLinkAttribute) linkWidthAttribute,
                            linkWidthAggregation));
                } else if (discreteWidthMapping != null) {
                    linkStrokeWidth = discreteWidthMapping.getValue(getLinkValue((DiscreteLinkAttribute) linkWidthAttribute,
                            linkWidthAggregation));
                } else {
                    linkStrokeWidth = defaultLinkWidth;
                }
                linkStrokeWidth *= basicStrokeWidth;
                // For a negative offset the spacer subtracts fontHeight, which cancels the
                // fontHeight term below and leaves only 2/usedZoomLevel + |linkOffset| + stroke
                // width.
                float fontSpacer = (linkOffset > 0) ? (2 / usedZoomLevel) : (2 / usedZoomLevel - fontHeight);
                if(fullyCentered) {
                    linkStrokeWidth /= 2;
                }
                // The sign of linkOffset picks the side of the link, and a zero offset puts the
                // text on the centre line. Example: offset 3, fontHeight 10, zoom 1, width 2 gives
                // 10 + 2 + 3 + 2 = 17.
                float offset = Math.signum(linkOffset) * (fontHeight + fontSpacer + Math.abs(linkOffset) + linkStrokeWidth);
                link.calcPositionOnLink(0.5, linkPosition);
                float x = (float) linkPosition.x;
                float y = (float) linkPosition.y;
                // dy is negated to match the scale(1, -1) applied before the rotation.
                float angle = (float) Math.atan2(-linkPosition.dy, linkPosition.dx);
                // pushMatrix/popMatrix keep the flip, translation and rotation local to this one
                // label.
                p.pushMatrix();
                p.scale(1, -1);
                p.translate(x, -y);
                p.rotate(angle);
                if(hasBackground) {
                    p.fill(backgroundColor);
                    // With rectMode CENTER, the box is centred on the label, lifted from the
                    // baseline by fontHeight/2.4. It is padded by 6 screen pixels vertically and 4
                    // horizontally.
                    p.rect(0, (offset - fontHeight/2.4f), labelAndBackgroundWidth, (fontHeight + 6f / usedZoomLevel));
                }
                p.fill(c);
                p.text(value, 0, offset);
                p.popMatrix();
            }
        }
    }

    /**
     * Reads the value for the link currently in the buffer at this visitor's time, passing the
     * layer's collapse data and the chosen aggregation to NetworkUtils.
     */
    private double getLinkValue(NumericLinkAttribute attribute, AggregationType aggregation) {
        return NetworkUtils.getLinkValue(collapseData, attribute, link, time, aggregation);
    }

    private String getLinkValue(DiscreteLinkAttribute attribute, AggregationType aggregation) {
        return NetworkUtils.getLinkValue(collapseData, attribute, link, time, aggregation);
    }
}
