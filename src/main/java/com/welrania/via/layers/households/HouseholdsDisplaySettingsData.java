package com.welrania.via.layers.households;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.mapping.option.Option;

/**
 * The data container for the display settings of the {@link HouseholdsLayer}
 */
public class HouseholdsDisplaySettingsData implements AttributeProviderByName
{
    /**
     * The households layer
     */
    private final HouseholdsLayer layer;
    
    /**
     * The scale that is applied when painting the symbols
     */
    float scale = 1.0f;

    /**
     * The lower limit for the {@link #labelScaleWithZoom}
     */
    float labelScaleWithZoomLowerLimit = 5.0f;
    
    /**
     * <code>true</code> if the labels should be shown
     */
    boolean showHouseholdLabels = false;
    
    /**
     * <code>true</code> if the label text size should be scaled with the zoom
     */
    boolean labelScaleWithZoom = false;
    
    /**
     * <code>true</code> if the {@link #labelScaleWithZoomLowerLimit} should be used
     */
    boolean labelScaleWithZoomUseLowerLimit = false;
    
    /**
     * The name of the attribute to use as a x-location. May be
     * <code>null</code>.
     */
    String xAttributeName = null;
    
    /**
     * The name of the attribute to use as a y-location. May be
     * <code>null</code>.
     */
    String yAttributeName = null;
    
    // Default values

    private static final int defaultHouseholdColor = 0xFF884400;
    /**
     * A transparency of zero is the starting value for both the symbols and the labels.
     */
    private static final float defaultHouseholdTransparency = 0.0f;
    private static final float defaultHouseholdSize = 5.0f; 
    
    private static final int defaultHouseholdLabelColor = 0xFF884400;
    private static final float defaultHouseholdLabelTransparency = 0.0f; 
    private static final int defaultHouseholdLabelFontSize = 14;
    
    /**
     * The default font name is null, so the label font group starts without a font name.
     */
    private static final String defaultHouseholdLabelFont = null;
    private static final LabelPosition defaultLabelPosition = LabelPosition.TOP_CENTER;
    
    
    // Properties of the symbol: The symbol painter, the color,
    // the opacity, the size and the rotation
    
    /**
     * The household symbol option group
     */
    final OptionGroup<SymbolPainter> householdSymbolGroup;

    /**
     * The color group for the household points
     */
    final ColorGroup householdColorGroup;

    /**
     * The transparency group for the household points
     */
    final FloatGroup householdTransparencyGroup;

    /**
     * The size group for the household points
     */
    final FloatGroup householdSizeGroup;

    /**
     * The rotation group for the household points
     */
    final FloatGroup householdRotationGroup;


    // Label properties: The text, color, fontName, size, position
    
    /**
     * The household label group
     */
    final LabelGroup householdLabelTextGroup;

    /**
     * The color group for the labels
     */
    final ColorGroup householdLabelColorGroup;
    
    /**
     * The background color group for the labels
     */
    final ColorGroup householdLabelBackgroundColorGroup;
    
    /**
     * The transparency group for the labels
     */
    final FloatGroup householdLabelTransparencyGroup;

    /**
     * The font group for the labels
     */
    final FontGroup householdLabelFontGroup;

    /**
     * The size group for the labels
     */
    final FloatGroup householdLabelSizeGroup;

    /**
     * The position group for the labels
     */
    final OptionGroup<LabelPosition> householdLabelPositionGroup;
    
    
    /**
     * Creates a new instance
     * 
     * @param layer The households layer
     */
    HouseholdsDisplaySettingsData(HouseholdsLayer layer)
    {
        // The layer is stored before the groups are built, because the groups receive this
        // instance and may resolve attributes through it.
        this.layer = layer;
        
        // Symbol properties
        
        {
            // The default style is looked up once and used both as the group's default and as its
            // initial fixed option, so both refer to the same option object.
            Option<SymbolPainter> defaultHouseholdStyle = SymbolPainterOptions.getOptionFinder().getOption("triangle");
            // The option group gets the finder and identifier from the symbol painter options so
            // that it can convert between options and their identifiers.
            householdSymbolGroup = new OptionGroup<SymbolPainter>(this,
                SymbolPainterOptions.getOptionFinder(),
                SymbolPainterOptions.getOptionIdentifier(),
                defaultHouseholdStyle);
            // These groups receive this instance as their attribute provider, so attribute names
            // chosen in them are resolved through getAttributeByName against the layer's
            // attributes.
            householdColorGroup = new ColorGroup(this);
            householdTransparencyGroup = new FloatGroup(this);
            householdSizeGroup = new FloatGroup(this);
            // The rotation group is left at its own defaults, because no rotation default is set
            // below.
            householdRotationGroup = new FloatGroup(this);
            
            // Property defaults
            
            householdSymbolGroup.optionFixed = defaultHouseholdStyle;
            householdColorGroup.colorFixed = defaultHouseholdColor;
            householdTransparencyGroup.floatFixed = defaultHouseholdTransparency;
            householdSizeGroup.floatFixed = defaultHouseholdSize;
        }
        
        // Label properties
        
        {
            // The text and font groups are created without a provider, unlike the other groups
            // here.
            householdLabelTextGroup = new LabelGroup();
            householdLabelColorGroup = new ColorGroup(this);
            householdLabelBackgroundColorGroup = new ColorGroup(this);
            householdLabelTransparencyGroup = new FloatGroup(this);
            householdLabelFontGroup = new FontGroup();
            householdLabelSizeGroup = new FloatGroup(this);
            // Label positions are converted through LabelPositionOptions, and the plain default
            // position is wrapped into an option to match the group's type.
            householdLabelPositionGroup = new OptionGroup<LabelPosition>(this,
                LabelPositionOptions::findOption,
                LabelPositionOptions::getIdentifier,
                LabelPositionOptions.wrap(defaultLabelPosition));
                
                
            // Property defaults
            
            householdLabelColorGroup.colorFixed = defaultHouseholdLabelColor;
            // The background color group starts with no property type, so labels get no background
            // until one is chosen; the fixed color below only matters once the type is changed.
            householdLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
            householdLabelBackgroundColorGroup.colorFixed = 0xFFFFFFFF;
            householdLabelTransparencyGroup.floatFixed = defaultHouseholdLabelTransparency;
            householdLabelFontGroup.fontName = defaultHouseholdLabelFont;
            // The int default font size is widened to float here because the size group keeps all
            // its values as floats.
            householdLabelSizeGroup.floatFixed = defaultHouseholdLabelFontSize;
        }
    }


    @Override
    public Attribute getAttributeByName(String attributeName)
    {
        // This delegates to the layer's current attributes on every call, so lookups reflect
        // attributes added to the layer after construction.
        return layer.attributes().getAttributeByName(attributeName);
    }
    
}
