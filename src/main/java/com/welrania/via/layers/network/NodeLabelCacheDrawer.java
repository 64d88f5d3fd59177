/*
 * Renders each visited node's text label into a Graphics2D. Label color, transparency and node
 * size come per node from a numeric mapping, a discrete mapping or the layer's fixed default. The
 * constructor reads all display settings once, derives the font and its metrics from the zoom
 * level, and decides whether labels are large enough to show. visit then reuses those values for
 * every node. Node coordinates pass through the supplied AffineTransform and a flip against
 * height, and each label is drawn on a per-node copy of the graphics context, so visit leaves g2's
 * own font, color and transform untouched.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import processing.core.PConstants;

class NodeLabelCacheDrawer extends NodeDisplayVisitor {
    
    private final Graphics2D g2;
    
    private final NodeLabelProvider nodeLabelProvider;
    
    private final NodeAttribute nodeLabelColorAttribute;
    private final NodeAttribute nodeLabelTransparencyAttribute;
    private final NodeAttribute nodeSizeAttribute;
    
    private final DiscreteColorMapping discreteColorMapping;
    private final NumericColorMapping numericColorMapping;
    
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;
    
    private final NumericFloatMapping numericSizeMapping;
    private final DiscreteFloatMapping discreteSizeMapping;
    
    
    private final int defaultNodeLabelColor;
    private final float defaultNodeLabelTransparency;
    private final float defaultNodeLabelFontSize;
    private final String defaultNodeLabelFont;
    private final float defaultNodeSize;
    
    /**
     * Maps node coordinates into g2's drawing coordinates before the flip against height; coords
     * is a reused two-slot buffer, so visit allocates no array per node.
     */
    private final AffineTransform t;
    private final double[] coords = new double[2];
    /**
     * Height of the drawing area; visit subtracts the transformed y from it to flip the vertical
     * axis.
     */
    private final int height;
    
    private final float nodeSizeFactor;
    
    private final Font font;
    /**
     * Ascent of the chosen font from g2's metrics, used as the label's line height when placing
     * the text and its background.
     */
    private final float fontHeight;
    private final float fontSpacer;
    
    private final boolean scaleWithZoom;
    private final boolean useLowerLimit;
    private final boolean labelsVisible;
    private final float lowerLimit;
    /**
     * zoomLevel when labels scale with zoom, otherwise 1; it multiplies both the font size and the
     * gap between node and label.
     */
    private final float usedZoomLevel;
    
    private final boolean hasBackground;
    private final Color backgroundColor;
    /**
     * Background box height is fontHeight plus 4, truncated, e.g. an ascent of 11.6 gives 15.
     */
    private final int backgroundHeight;
    
    
    NodeLabelCacheDrawer(ViaDrawer drawer, Graphics2D g2, NetworkLayerImpl layer, CoordinateTransformation ct,
                         AffineTransform t, int height, float time, Preferences prefs) {
        super(drawer, layer, time);
        this.g2 = g2;
        this.t = t;
        this.height = height;
        
        this.nodeSizeFactor = layer.displaySettingsData.nodeSizeFactor;
     
        ColorGroup colorGroup = layer.displaySettingsData.nodeLabelColorGroup;
        
        FloatGroup transparencyGroup = layer.displaySettingsData.nodeLabelTransparencyGroup;
        FontGroup  fontGroup = layer.displaySettingsData.nodeLabelFontGroup;
        FloatGroup sizeGroup = layer.displaySettingsData.nodeSizeGroup;
        
        defaultNodeLabelColor = colorGroup.colorFixed;
        defaultNodeLabelTransparency = transparencyGroup.floatFixed;
        defaultNodeLabelFont = fontGroup.fontName;
        defaultNodeLabelFontSize = fontGroup.fontSize;
        defaultNodeSize = sizeGroup.floatFixed;
        
        nodeLabelProvider = new NodeLabelProvider(layer.displaySettingsData.nodeLabelTextGroup,
                                                  (AttributesManager) layer.getNodeAttributesManager());
        
        hasBackground = layer.displaySettingsData.nodeLabelBackgroundColorGroup.type == SelectorGroup.PropertyType.FIXED;
        backgroundColor = ColorUtils.int2color(layer.displaySettingsData.nodeLabelBackgroundColorGroup.colorFixed);
        
        scaleWithZoom = layer.displaySettingsData.nodeLabelScaleWithZoom;
        useLowerLimit = layer.displaySettingsData.nodeLabelScaleWithZoomUseLowerLimit;
        lowerLimit = layer.displaySettingsData.nodeLabelScaleWithZoomLowerLimit;
        
        // visit tests the numeric mapping first, then the discrete one, and falls back to the
        // fixed default when both are null.
        AbstractDisplayVisitor.ColorData<NodeAttribute> colorData = getColorGroupData(colorGroup);
        
        nodeLabelColorAttribute = colorData.attribute;
        discreteColorMapping = colorData.discreteColorMapping;
        numericColorMapping = colorData.numericColorMapping;
        
        AbstractDisplayVisitor.FloatData<NodeAttribute> floatData = getFloatGroupData(transparencyGroup);
        
        nodeLabelTransparencyAttribute = floatData.attribute;
        discreteTransparencyMapping = floatData.discreteFloatMapping;
        numericTransparencyMapping = floatData.numericFloatMapping;
        
        // floatData is reused for the node size group; the transparency fields were already copied
        // out above, so reassigning it loses nothing.
        floatData = getFloatGroupData(sizeGroup);
        
        nodeSizeAttribute = floatData.attribute;
        discreteSizeMapping = floatData.discreteFloatMapping;
        numericSizeMapping  = floatData.numericFloatMapping;
        
        float fontSize = defaultNodeLabelFontSize;
        String fontName = defaultNodeLabelFont;
        if (fontName == null) {
            fontName = prefs.getFontname();
        }
        // The name, from the font group or else from the preferences, passes through
        // getBestFontMatch before it is decoded.
        fontName = FontUtils.getBestFontMatch(fontName);
        
        if (scaleWithZoom) {
            usedZoomLevel = zoomLevel;
        }
        else {
            usedZoomLevel = 1.f;
        }
        // Example: font size 10 at zoom level 1.5 with scaling on gives 15; with scaling off it
        // stays 10.
        fontSize *= usedZoomLevel;
        
        // Labels are hidden only when zoom scaling and the lower limit are both on and the scaled
        // size falls below the limit, e.g. size 10 at zoom 0.5 gives 5, which hides labels for a
        // limit of 6. visit does not check this flag; callers read it through areLabelsVisible.
        labelsVisible = !scaleWithZoom || !useLowerLimit || fontSize >= lowerLimit;
        
        Font f = Font.decode(fontName);
        if (f != null) {
            f = f.deriveFont(fontSize);
        }
        font = f;
        // The font must be set on g2 first, because getFontMetrics reports metrics for the current
        // font; visit sets it again on each per-node copy.
        g2.setFont(font);
        FontMetrics metrics = g2.getFontMetrics();
        fontHeight = metrics.getAscent();
        // Two units of gap between node and label, scaled with the zoom like the font.
        fontSpacer = 2 * usedZoomLevel;
        
        backgroundHeight = (int) (fontHeight + 4f);

        p.rectMode(PConstants.CENTER);
        p.noStroke();
    }
    
    public boolean areLabelsVisible() {
        return labelsVisible;
    }
    
    @Override
    public void visit(int index) {
        // Loads this index's data into the node object inherited from the parent visitor, so every
        // attribute lookup below reads this node.
        networkData.loadNode(index, node);
        String value = nodeLabelProvider.get(node, time);
        
        boolean showNode = value != null;

        if (showNode) {
            int c = defaultNodeLabelColor;
            // The casts assume that the attribute returned together with a numeric or discrete
            // mapping is of the matching attribute kind.
            if (numericColorMapping != null) {
                c = numericColorMapping.getColor(((NumericNodeAttribute) nodeLabelColorAttribute).getValue(node, time));
                p.stroke(c);
            } else if (discreteColorMapping != null) {
                c = discreteColorMapping.getColor(((DiscreteNodeAttribute) nodeLabelColorAttribute).getValue(node, time));
            }

            float t = defaultNodeLabelTransparency;
            if (numericTransparencyMapping != null) {
                t = numericTransparencyMapping.getValue(((NumericNodeAttribute) nodeLabelTransparencyAttribute).getValue(node, time));
            } else if (discreteTransparencyMapping != null) {
                t = discreteTransparencyMapping.getValue(((DiscreteNodeAttribute) nodeLabelTransparencyAttribute).getValue(node, time));
            }

            // Color and transparency are resolved independently and combined only here, so a
            // mapped color still takes the fixed or mapped transparency.
            c = ColorUtils.applyTransparency(c, t);

            float s = defaultNodeSize;
            if (numericSizeMapping != null) {
                s = numericSizeMapping.getValue(((NumericNodeAttribute) nodeSizeAttribute).getValue(node, time));
            } else if (discreteSizeMapping != null) {
                s = discreteSizeMapping.getValue(((DiscreteNodeAttribute) nodeSizeAttribute).getValue(node, time));
            }
            // The int cast truncates, e.g. size 2.5 with factor 3 gives 7, not 7.5.
            int nodeSize = (int) (s * nodeSizeFactor);
            // Distance from the node to the text baseline: font ascent plus spacer plus node size,
            // e.g. 12 + 2 + 7 = 21.
            float offset = fontHeight + fontSpacer + nodeSize;
            
            // Works on a copy of g2, so dispose discards the font, color, scale and translation
            // set below and none of them carry over to the next node.
            Graphics2D gg = (Graphics2D)g2.create();
            gg.setFont(font);
            FontMetrics metrics = gg.getFontMetrics(); 
            float stringWidth = metrics.stringWidth(value);
            
            coords[0] = node.getX();
            coords[1] = node.getY();
            // this.t names the AffineTransform field because the local float t above holds the
            // transparency.
            this.t.transform(coords, 0, coords, 0, 1);
            double x = coords[0];
            // Flips y against the drawing height, e.g. height 600 and transformed y 100 give 500.
            double y = height - coords[1];

            // The scale followed by the translate makes a local point (a, b) land at (x + a, y -
            // b) in g2's coordinates. The label is therefore centered on the node horizontally,
            // and its baseline sits offset units away along the flipped axis.
            gg.scale(1.0, -1.0);
            gg.translate(x, -y);
            
            if (hasBackground) {
                gg.setColor(backgroundColor);
                // The box is 5 wider than the text and is halved and truncated so it stays
                // centered, e.g. a text width of 40 gives halfWidth 22 and a 44-wide box.
                // Vertically it spans from offset - fontHeight + 1 down by backgroundHeight,
                // covering the ascent and a few units past the baseline.
                int halfWidth = (int) ((stringWidth + 5.0F) / 2.0F);
                gg.fillRect(-halfWidth, (int) (offset - fontHeight + 1.0F), 2 * halfWidth, backgroundHeight);
            }
            
            gg.setColor(ColorUtils.int2color(c));
            // Starting at minus half the string width centers the text on the node's x.
            gg.drawString(value, -stringWidth / 2f, offset);
            
            gg.dispose();
        }
    }
    
}
