/*
 * Holds the display settings of one shape file layer as setting groups for point symbol, line and
 * fill color, transparency, point size, line width, label text, color and font, and time. The
 * constructor builds every group and then writes the defaults declared here into their fixed
 * fields. A fresh instance therefore starts with the circle symbol, the default colors, zero
 * transparencies and unit sizes. Groups built with this object use it as their attribute provider,
 * and name lookups are delegated to the owning layer's attributes.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

public class ShapeDisplaySettingsData implements AttributeProviderByName {

    float scale = 0.5f;
    private static final int defaultLineColor = 0xFF808080;
    private static final int defaultFillColor = 0xFF333333;
    private static final float defaultLineTransparency = 0;
    private static final float defaultFillTransparency = 0;
    private static final float defaultPointSize = 1;
    private static final float defaultLineWidth = 1;
    private static final int defaultLabelColor = 0xFF666666;
    private static final float defaultLabelTransparency = 0;
    private static final int defaultLabelFontSize = 14;
    private static final String defaultLabelFont = null;

    /**
     * Chooses the symbol painter for point shapes from the symbol painter options, starting at the
     * option named circle.
     */
    final OptionGroup<SymbolPainter> pointOptionGroup;

    final ColorGroup lineColorGroup;
    final ColorGroup fillColorGroup;

    final FloatGroup lineTransparencyGroup;
    final FloatGroup fillTransparencyGroup;

    final FloatGroup pointSizeGroup;

    final FloatGroup lineWidthGroup;

    /**
     * Labels start hidden; the label groups receive their defaults whatever this flag holds.
     */
    boolean showLabel = false;

    final LabelGroup labelTextGroup;
    final ColorGroup labelColorGroup;
    final FloatGroup labelTransparencyGroup;
    final FontGroup labelFontGroup;

    final TimeGroup timeGroup;

    /**
     * Set once in the constructor; its attributes answer every getAttributeByName call.
     */
    private final ShapeFileLayer layer;

    /**
     * Each final group must be created before its fixed value is written, so the assignments come
     * after all constructions.
     */
    ShapeDisplaySettingsData(ShapeFileLayer layer) {
        this.layer = layer;
        // The default is looked up by name among the symbol painter options and is passed to the
        // point group as well as written to its fixed option below.
        final Option<SymbolPainter> defaultSymbolStyle = SymbolPainterOptions.getOptionFinder().getOption("circle");
        final ConfigUtils.OptionFinder<SymbolPainter> optionFinder = SymbolPainterOptions.getOptionFinder();
        final ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = SymbolPainterOptions.getOptionIdentifier();
        pointOptionGroup = new OptionGroup<>(this, optionFinder, optionIdentifier, defaultSymbolStyle);
        lineColorGroup = new ColorGroup(this);
        fillColorGroup = new ColorGroup(this);
        lineTransparencyGroup = new FloatGroup(this);
        fillTransparencyGroup = new FloatGroup(this);
        pointSizeGroup = new FloatGroup(this);
        lineWidthGroup = new FloatGroup(this);

        // Label text, font and time groups are built without this provider, unlike the color and
        // float groups.
        labelTextGroup = new LabelGroup();
        labelColorGroup = new ColorGroup(this);
        labelTransparencyGroup = new FloatGroup(this);
        labelFontGroup = new FontGroup();

        timeGroup = new TimeGroup();

        pointOptionGroup.optionFixed = defaultSymbolStyle;

        lineColorGroup.colorFixed = defaultLineColor;
        fillColorGroup.colorFixed = defaultFillColor;

        // Transparencies start at 0, while point size and line width start at 1.
        lineTransparencyGroup.floatFixed = defaultLineTransparency;
        fillTransparencyGroup.floatFixed = defaultFillTransparency;

        pointSizeGroup.floatFixed = defaultPointSize;

        lineWidthGroup.floatFixed = defaultLineWidth;

        labelColorGroup.colorFixed = defaultLabelColor;
        labelTransparencyGroup.floatFixed = defaultLabelTransparency;
        // The font name starts as null, so only the label size, 14, is given a concrete default.
        labelFontGroup.fontName = defaultLabelFont;
        labelFontGroup.fontSize = defaultLabelFontSize;
    }

    /**
     * Delegates to the layer's attribute set, so the groups resolve names against the layer's
     * current attributes, with no lookup or caching here.
     */
    @Override
    public Attribute getAttributeByName(String attributeName) {
        return layer.attributes().getAttributeByName(attributeName);
    }
}
