/*
 * Draws one symbol for each count station. visit first finds the station's screen point, either by
 * reprojecting its own coordinate or by taking a point 0.8 of the way along its network link. It
 * then picks size, color, transparency and painter from the layer's display settings and hands
 * them to a SymbolPainter. The constructor reads each setting group once, keeping the group's
 * fixed value plus the attribute and discrete or numeric mapping that the base class helpers
 * return, so visit only has to check which of these is set. The Position scratch object is shared
 * by every visit call.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

/**
 * Draws a symbol for each count station, either at its coordinate or on its link
 */
class SymbolDisplayVisitor extends DisplayVisitor {
    
    
    /**
     * Used only when a station has no coordinate, to look up its link by id; its offset and
     * link-detail setting are read once in the constructor.
     */
    private final NetworkLayer networkLayer;
    
    /**
     * The attribute that feeds each group's mapping; visit casts it to the numeric or discrete
     * attribute type that matches whichever mapping is set.
     */
    private final CountAttribute symbolOptionAttribute;
    private final CountAttribute symbolColorAttribute;
    private final CountAttribute symbolTransparencyAttribute;
    private final CountAttribute symbolSizeAttribute;

    /**
     * For each property visit tries the numeric mapping first, then the discrete one; when both
     * are null the fixed default below is used.
     */
    private final DiscreteColorMapping discreteColorMapping;
    private final NumericColorMapping numericColorMapping;
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;
    private final NumericFloatMapping numericSizeMapping;
    private final DiscreteFloatMapping discreteSizeMapping;
    private final NumericOptionMapping<SymbolPainter> numericOptionMapping;
    private final DiscreteOptionMapping<SymbolPainter> discreteOptionMapping;


    /**
     * Fixed values captured when the visitor is built, so settings changed later only take effect
     * in a new visitor.
     */
    private final SymbolPainter defaultSymbolPainter;
    private final int defaultSymbolColor;
    private final float defaultSymbolTransparency;
    private final float defaultSymbolSize;
    
    /**
     * Scratch output of calcPositionOnLink, overwritten by each link-based visit, so no Position
     * is allocated per station.
     */
    private final Link.Position position = new Link.Position();
    /**
     * Lateral offset applied when placing a symbol on its link, derived from the network layer's
     * own offset.
     */
    private final float offset;
    private final boolean useDetailedGeometry;
    
    
    SymbolDisplayVisitor(
            ViaDrawer drawer,
            CarCountsLayer layer,
            NetworkLayer networkLayer,
            float time,
            CoordinateTransformation ct) {
        
        super(drawer, layer, time, ct);
        this.networkLayer = networkLayer;
        
        final OptionGroup<SymbolPainter> optionGroup = layer.displaySettingsData.symbolOptionGroup;
        final ColorGroup colorGroup = layer.displaySettingsData.symbolColorGroup;
        final FloatGroup transparencyGroup = layer.displaySettingsData.symbolTransparencyGroup;
        final FloatGroup widthGroup = layer.displaySettingsData.symbolSizeGroup;
        
        defaultSymbolPainter = optionGroup.optionFixed.get();
        defaultSymbolColor = colorGroup.colorFixed;
        defaultSymbolTransparency = transparencyGroup.floatFixed;
        defaultSymbolSize = widthGroup.floatFixed;
        
        // Each get*GroupData call returns the group's attribute together with its discrete and
        // numeric mappings.
        AbstractDisplayVisitor.OptionData<CountAttribute, SymbolPainter> optionData = getOptionGroupData(optionGroup);
        this.symbolOptionAttribute = optionData.attribute;
        this.discreteOptionMapping = optionData.discreteOptionMapping;
        this.numericOptionMapping = optionData.numericOptionMapping;
        
        AbstractDisplayVisitor.ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
        this.symbolColorAttribute = colorData.attribute;
        this.discreteColorMapping = colorData.discreteColorMapping;
        this.numericColorMapping = colorData.numericColorMapping;

        AbstractDisplayVisitor.FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
        this.symbolTransparencyAttribute = floatData.attribute;
        this.discreteTransparencyMapping = floatData.discreteFloatMapping;
        this.numericTransparencyMapping = floatData.numericFloatMapping;

        // floatData is reused for the size group; the transparency fields have already copied what
        // they need from it.
        floatData = getFloatGroupData(widthGroup);
        this.symbolSizeAttribute = floatData.attribute;
        this.discreteSizeMapping = floatData.discreteFloatMapping;
        this.numericSizeMapping = floatData.numericFloatMapping;
        
        // Computed once because it is the same for every station this visitor draws.
        this.offset = NetworkUtils.getAdjustedOffset(this.networkLayer.getOffset(), false);
        this.useDetailedGeometry = this.networkLayer.getNetwork().useLinkDetails();
    }


    @Override
    public void visit(CarCountsLayer.CountStationData count) {
        // NaN is only a placeholder: both branches below overwrite x and y, and any other case
        // returns before drawing.
        float x = Float.NaN;
        float y = Float.NaN;
        // A station's own coordinate takes precedence over its link id.
        if (count.coordinate != null) {
            ct.reproject(count.coordinate.getX(), count.coordinate.getY(), coord);
            x = (float)coord.x;
            y = (float)coord.y;
        } else if (count.linkId != null) {
            com.welrania.via.layers.network.Link link = networkLayer.getLink(count.linkId);
            // Stations whose link is not in the network layer are skipped without drawing.
            if (link == null) return;
            
            // Places the symbol 0.8 of the way along the link, shifted by the offset, then
            // reprojects that point just like an explicit coordinate.
            link.getLink().calcPositionOnLink(0.8f, position, offset, useDetailedGeometry);
            x = (float)position.x;
            y = (float)position.y;
            ct.reproject(x, y, coord);
            x = (float)coord.x;
            y = (float)coord.y;
        } else return;
        
        // Unlike the other properties, size is chosen by the attribute's type rather than by which
        // mapping is non-null.
        float symbolSize = defaultSymbolSize;
        if (symbolSizeAttribute instanceof NumericCountAttribute) {
            symbolSize = numericSizeMapping.getValue(((NumericCountAttribute)symbolSizeAttribute).getValue(count, time));
        } else if (symbolSizeAttribute instanceof DiscreteCountAttribute) {
            symbolSize = discreteSizeMapping.getValue(((DiscreteCountAttribute)symbolSizeAttribute).getValue(count, time));
        }
        // Dividing by zoomLevel scales the size with the view, e.g. a mapped size of 12 at
        // zoomLevel 4 is drawn as 3.
        symbolSize /= zoomLevel;
        
        int color = defaultSymbolColor;
        if (numericColorMapping != null) {
            color = numericColorMapping.getColor(((NumericCountAttribute)symbolColorAttribute).getValue(count, time));
            p.stroke(color);
        } else if (discreteColorMapping != null) {
            color = discreteColorMapping.getColor(((DiscreteCountAttribute)symbolColorAttribute).getValue(count, time));
        }
        
        // Transparency is applied to the already chosen color; when no transparency mapping exists
        // the fixed default transparency is still applied.
        if (numericTransparencyMapping != null) {
            float transparency = numericTransparencyMapping.getValue(((NumericCountAttribute)symbolTransparencyAttribute).getValue(count, time));
            color = ColorUtils.applyTransparency(color, transparency);
        } else if (discreteTransparencyMapping != null) {
            float transparency = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)symbolTransparencyAttribute).getValue(count, time));
            color = ColorUtils.applyTransparency(color, transparency);
        } else {
            color = ColorUtils.applyTransparency(color, defaultSymbolTransparency);
        }
        
        
        SymbolPainter painter = defaultSymbolPainter;
        // A NaN or infinite numeric value stops the symbol from being drawn at all instead of
        // falling back to the default painter.
        if (numericOptionMapping != null) {
            double value = ((NumericCountAttribute)symbolOptionAttribute).getValue(count, time);
            
            if (Double.isNaN(value) || Double.isInfinite(value)) return;
            
            Option<SymbolPainter> option = numericOptionMapping.getValue(value);
            // A null option from the mapping keeps the default painter.
            if (option != null) painter = option.get();
            
        } else if (discreteOptionMapping != null) {
            Option<SymbolPainter> option = discreteOptionMapping.getValue(((DiscreteCountAttribute)symbolOptionAttribute).getValue(count, time));
            if (option != null) painter = option.get();
        }
        
        // Passes the reprojected point, the zoom-scaled size and the color with transparency
        // already applied.
        painter.displaySymbol(drawer, x, y, symbolSize, color, false, 0);
    }
    
}
