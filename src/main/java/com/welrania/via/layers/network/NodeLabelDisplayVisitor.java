/*
 * Draws each visited node's text label by issuing text, rectangle and matrix calls directly in
 * node coordinates, with no separate pixel transform. The constructor reads the layer's display
 * settings once and creates the font. It also sets alignment, text size and rectangle mode, and
 * divides font size, ascent and spacer by the zoom level unless labels scale with zoom. visit
 * resolves color, transparency and node size per node from a numeric mapping, a discrete mapping
 * or the fixed default. It then draws an optional background box and the text, offset from the
 * node.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaDrawer;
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

import processing.core.PConstants;
import processing.core.PFont;

class NodeLabelDisplayVisitor extends NodeDisplayVisitor {
    
    private final float nodeSizeFactor;
    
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
    
    
    private final PFont font;
    private final float fontHeight;
    private final float fontSpacer;
    
    private final boolean scaleWithZoom;
    private final boolean useLowerLimit;
    private final boolean labelsVisible;
    private final float lowerLimit;
    private final float usedZoomLevel;
    
    private final boolean hasBackground;
    private final int backgroundColor;
    
    
    NodeLabelDisplayVisitor(ViaDrawer drawer, NetworkLayerImpl layer, float time) {
        super(drawer, layer, time);
        
        // The node size factor is always divided by zoomLevel, whatever scaleWithZoom says, e.g.
        // factor 2 at zoom 4 gives 0.5.
        this.nodeSizeFactor = layer.displaySettingsData.nodeSizeFactor / zoomLevel;
        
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
        backgroundColor = layer.displaySettingsData.nodeLabelBackgroundColorGroup.colorFixed;
        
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
        
        floatData = getFloatGroupData(sizeGroup);
        
        nodeSizeAttribute = floatData.attribute;
        discreteSizeMapping = floatData.discreteFloatMapping;
        numericSizeMapping  = floatData.numericFloatMapping;
        
        float fontSize = defaultNodeLabelFontSize;
        String fontName = defaultNodeLabelFont;
        
        // the default will be the font from the preferences
        if (fontName == null) {
            fontName = drawer.getPainter().getPreferences().getFontname();
        }
        // The chosen name passes through getBestFontMatch before the font is created.
        fontName = FontUtils.getBestFontMatch(fontName);
        
        // The font is created at the unscaled group size. The zoom-adjusted size is applied later
        // by textSize, which must come after textFont because textFont also sets a size.
        font = drawer.getPainter().createFont(fontName, fontSize);
        p.textFont(font);
        p.textAlign(PConstants.CENTER);
        
        // With zoom scaling on, the divisor is 1 and sizes stay as configured; with it off, they
        // are divided by zoomLevel, e.g. size 12 at zoom 3 becomes 4.
        if (scaleWithZoom) {
            usedZoomLevel = 1.0f;
        }
        else {
            usedZoomLevel = zoomLevel;
        }
        fontSize /= usedZoomLevel;
        
        // PFont.ascent() is a fraction of the font size, so multiplying by getSize gives the
        // ascent in font units before the zoom division, e.g. 0.75 × 16 / 2 = 6.
        fontHeight = font.ascent() * font.getSize() / usedZoomLevel;

        // With scaling on, the divisor is 1, so this tests the configured size times the zoom,
        // e.g. 12 at zoom 0.4 gives 4.8, which is hidden under a limit of 5. With scaling or the
        // limit off, labels are always visible. visit does not consult this flag.
        labelsVisible = !scaleWithZoom || !useLowerLimit || (fontSize * zoomLevel) >= lowerLimit;

        // Two units of gap between node and label, divided by the zoom like the font.
        fontSpacer = 2f / usedZoomLevel;

        p.textSize(fontSize);
        p.noStroke();
        p.rectMode(PConstants.CENTER);
    }
    
    public boolean areLabelsVisible() {
        return labelsVisible;
    }
    
    @Override
    public void visit(int index) {
        // Fills the inherited node object with this index's data before any attribute lookups.
        networkData.loadNode(index, node);
        String value = nodeLabelProvider.get(node, time);
        
        boolean showNode = value != null;

        if (showNode) {
            int c = defaultNodeLabelColor;
            // The casts assume that the attribute returned with a numeric or discrete mapping is
            // of the matching attribute kind.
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

            c = ColorUtils.applyTransparency(c, t);

            float nodeSize = defaultNodeSize;
            if (numericSizeMapping != null) {
                nodeSize = numericSizeMapping.getValue(((NumericNodeAttribute) nodeSizeAttribute).getValue(node, time));
            } else if (discreteSizeMapping != null) {
                nodeSize = discreteSizeMapping.getValue(((DiscreteNodeAttribute) nodeSizeAttribute).getValue(node, time));
            }
            // Kept as a float with no truncation, e.g. a mapped size of 6 with factor 0.5 gives 3.
            nodeSize *= nodeSizeFactor;
            // Distance from the node to the text baseline along the flipped local y axis: ascent
            // plus spacer plus node size.
            float offset = fontHeight + fontSpacer + nodeSize;
            
                        
            float x = (float) node.getX();
            float y = (float) node.getY();

            // pushMatrix and popMatrix bracket the per-node scale and translate so they do not
            // accumulate across nodes; between them, local (a, b) maps to (x + a, y - b).
            p.pushMatrix();
            p.scale(1.0f, -1.0f);
            p.translate(x, -y);

            if (hasBackground) {
                // Measured at the text size set in the constructor.
                float width = p.textWidth(value);

                p.fill(backgroundColor);
                // With rectMode CENTER, the box is centered at x 0 and at offset - fontHeight /
                // 2.4, near the middle of the ascent above the baseline. It is 4 units wider and 6
                // units taller than the text, each divided by the zoom.
                p.rect(0, offset - fontHeight / 2.4f, width + 4 /  usedZoomLevel, fontHeight + 6 /  usedZoomLevel);
            }

            p.fill(c);

            // textAlign CENTER from the constructor centers the text on x 0, the node's x.
            p.text(value, 0f, offset);

            p.popMatrix();
        }
    }
    
   
    
}
