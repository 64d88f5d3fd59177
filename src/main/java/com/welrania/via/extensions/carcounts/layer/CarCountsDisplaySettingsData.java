/*
 * Holds the display settings of one car counts layer: visibility flags, a scale factor, and
 * selector groups for links, coordinates, connectors and symbols. The constructor first gathers
 * every SymbolPainter in the model registry as a selectable option. It then builds the groups so
 * they can look up the layer's count attributes by name and resolve symbol options by name, and
 * seeds each group with a fixed default. Symbol colour and style start out mapped from the "Hourly
 * Relative Volumes" attribute. Setters store the new value, and some notify the layer's listeners
 * or ask the layer's model for a redraw.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CarCountsDisplaySettingsData
{
  // --- Show types ---
  boolean showCoords = true;
  /**
   * In this class only showLinkLabels and showCountDirection have setters, and both request a
   * redraw when the value changes.
   */
  boolean showCoordLabels = false;

  boolean showLinks = true;
  boolean showLinkLabels = false;
  boolean showCountDirection = false;

  boolean showConnections = false;

  boolean showSymbols = false;

  /**
   * The owning layer supplies the model registry, the count attributes, the scale-factor listeners
   * and redraw requests.
   */
  private final CarCountsLayer layer;
  
  // --- Main factors ---
  double scaleFactor = 1.0;

  // --- Link ---
  private static final int defaultLinkColor = ColorUtils.color2int(255, 0, 0, 255);
  private static final float defaultLinkTransparency = 0.0f;
  private static final float defaultLinkWidth = 1.0f;
  private static final int defaultLinkLabelColor = 0xff808080;
  private static final float defaultLinkLabelTransparency = 0.0f;
  private static final int defaultLinkLabelFontSize = 14;
  /**
   * A null font name is copied into the label font group as it is.
   */
  private static final String defaultLinkLabelFont = null;

  // --- Coordinate ---
  private static final int defaultCoordinateColor = ColorUtils.color2int(255, 255, 255, 255);
  private static final float defaultCoordinateTransparency = 0.0f;
  private static final float defaultCoordinateSize = 6.0f;
  private static final int defaultCoordinateLabelColor = 0xff808080;
  private static final float defaultCoordinateLabelTransparency = 0.0f;
  private static final int defaultCoordinateLabelFontSize = 14;
  private static final String defaultCoordinateLabelFont = null;

  // --- Connector ---
  private static final int defaultConnectorColor = 0xffffffff;
  private static final float defaultConnectorTransparency = 0.0f;
  private static final float defaultConnectorWidth = 1.0f;

  // --- Symbols ---
  private final Set<Option<SymbolPainter>> allSymbolStyles = new LinkedHashSet<Option<SymbolPainter>>();
  /**
   * Null when the registry has no symbol painters; findDataPainter then returns null for every
   * name.
   */
  private final Option<SymbolPainter> defaultSymbolStyle;

  private static final int defaultSymbolColor = ColorUtils.color2int(255, 255, 255, 255);
  private static final float defaultSymbolTransparency = 0.0f;
  private static final float defaultSymbolSize = 6.0f;

  /**
   * The constructor gives every group a fixed value, and also switches the symbol colour and
   * option groups to attribute mapping.
   */
  final ColorGroup linkColorGroup;
  final FloatGroup linkTransparencyGroup;
  final FloatGroup linkWidthGroup;
  final LabelGroup linkLabelTextGroup;
  final ColorGroup linkLabelColorGroup;
  final FloatGroup linkLabelTransparencyGroup;
  final FontGroup linkLabelFontGroup;

  final ColorGroup coordinateColorGroup;
  final FloatGroup coordinateTransparencyGroup;
  final FloatGroup coordinateSizeGroup;
  final LabelGroup coordinateLabelTextGroup;
  final ColorGroup coordinateLabelColorGroup;
  final FloatGroup coordinateLabelTransparencyGroup;
  final FontGroup coordinateLabelFontGroup;

  final ColorGroup connectorColorGroup;
  final FloatGroup connectorTransparencyGroup;
  final FloatGroup connectorWidthGroup;

  final OptionGroup<SymbolPainter> symbolOptionGroup;
  final ColorGroup symbolColorGroup;
  final FloatGroup symbolTransparencyGroup;
  final FloatGroup symbolSizeGroup;

  public CarCountsDisplaySettingsData(CarCountsLayer layer)
  {
    this.layer = layer;

    // --- Initialize style options ---
    for (SymbolPainter gs : layer.getModel().registry().findAll(SymbolPainter.class))
    {
      // The option name is the painter's name, and findDataPainter matches on that name.
      Option<SymbolPainter> newStyle = new Option<>(gs.getIcon(), gs.getName(), gs);
      this.allSymbolStyles.add(newStyle);
    }

    // NOTE Use the first symbol painter we find as the default
    if (!allSymbolStyles.isEmpty())
    {
      // LinkedHashSet keeps the order findAll returned, so the default is the first painter the
      // registry lists.
      defaultSymbolStyle = allSymbolStyles.iterator().next();
    }
    else{
      defaultSymbolStyle = null;
    }

    // --- Initialize data groups ---
    final AttributeProviderByName mappingsProvider = new AttributeProviderByName()
    {
      @Override
      public Attribute getAttributeByName(String attributeName)
      {
        // Linear search by exact name over the layer's count attributes; an unknown name yields
        // null.
        for (CountAttribute a : layer.attributes().getAttributes())
        {
          if (a.getName().equals(attributeName)) { return a; }
        }
        return null;
      }
    };

    // Must be assigned before symbolOptionGroup and the default relative mappings are built,
    // because both read it.
    optionFinder = new ConfigUtils.OptionFinder<SymbolPainter>()
    {
      @Override
      public Option<SymbolPainter> getOption(String option)
      {
        return findDataPainter(option);
      }
    };
    
    // Identifies an option by its painter's name, so for a registered name this is the reverse of
    // optionFinder.
    ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = option -> option.get().getName();

    // --- Link ---
    this.linkColorGroup = new ColorGroup(mappingsProvider);
    this.linkTransparencyGroup = new FloatGroup(mappingsProvider);
    this.linkWidthGroup = new FloatGroup(mappingsProvider);
    this.linkLabelTextGroup = new LabelGroup();
    this.linkLabelColorGroup = new ColorGroup(mappingsProvider);
    this.linkLabelTransparencyGroup = new FloatGroup(mappingsProvider);
    this.linkLabelFontGroup = new FontGroup();

    // --- Coordinate ---
    this.coordinateColorGroup = new ColorGroup(mappingsProvider);
    this.coordinateTransparencyGroup = new FloatGroup(mappingsProvider);
    this.coordinateSizeGroup = new FloatGroup(mappingsProvider);
    this.coordinateLabelTextGroup = new LabelGroup();
    this.coordinateLabelColorGroup = new ColorGroup(mappingsProvider);
    this.coordinateLabelTransparencyGroup = new FloatGroup(mappingsProvider);
    this.coordinateLabelFontGroup = new FontGroup();

    // --- Connector ---
    this.connectorColorGroup = new ColorGroup(mappingsProvider);
    this.connectorTransparencyGroup = new FloatGroup(mappingsProvider);
    this.connectorWidthGroup = new FloatGroup(mappingsProvider);

    // --- Symbols ---
    this.symbolOptionGroup = new OptionGroup<>(mappingsProvider, optionFinder, optionIdentifier, defaultSymbolStyle);
    this.symbolColorGroup = new ColorGroup(mappingsProvider);
    this.symbolTransparencyGroup = new FloatGroup(mappingsProvider);
    this.symbolSizeGroup = new FloatGroup(mappingsProvider);

    // --- Set default values to all fields ---
    this.linkColorGroup.colorFixed = defaultLinkColor;
    this.linkTransparencyGroup.floatFixed = defaultLinkTransparency;
    this.linkWidthGroup.floatFixed = defaultLinkWidth;
    this.linkLabelColorGroup.colorFixed = defaultLinkLabelColor;
    this.linkLabelTransparencyGroup.floatFixed = defaultLinkLabelTransparency;
    this.linkLabelFontGroup.fontName = defaultLinkLabelFont;
    this.linkLabelFontGroup.fontSize = defaultLinkLabelFontSize;

    this.coordinateColorGroup.colorFixed = defaultCoordinateColor;
    this.coordinateTransparencyGroup.floatFixed = defaultCoordinateTransparency;
    this.coordinateSizeGroup.floatFixed = defaultCoordinateSize;
    this.coordinateLabelColorGroup.colorFixed = defaultCoordinateLabelColor;
    this.coordinateLabelTransparencyGroup.floatFixed = defaultCoordinateLabelTransparency;
    this.coordinateLabelFontGroup.fontName = defaultCoordinateLabelFont;
    this.coordinateLabelFontGroup.fontSize = defaultCoordinateLabelFontSize;

    this.connectorColorGroup.colorFixed = defaultConnectorColor;
    this.connectorTransparencyGroup.floatFixed = defaultConnectorTransparency;
    this.connectorWidthGroup.floatFixed = defaultConnectorWidth;

    // Null when no painter is registered.
    this.symbolOptionGroup.optionFixed = defaultSymbolStyle;
    this.symbolColorGroup.colorFixed = defaultSymbolColor;
    this.symbolTransparencyGroup.floatFixed = defaultSymbolTransparency;
    this.symbolSizeGroup.floatFixed = defaultSymbolSize;
    
    // NOTE Default settings for some fields
    this.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;
    // Symbol colour and style both start in mapping mode, driven by the attribute named "Hourly
    // Relative Volumes", which mappingsProvider resolves among the layer's attributes.
    this.symbolColorGroup.mappingAttributeName = "Hourly Relative Volumes";
    this.symbolOptionGroup.type = SelectorGroup.PropertyType.MAPPING;
    this.symbolOptionGroup.mappingAttributeName = "Hourly Relative Volumes";

    // Each relative-volume attribute gets its own mapping from a separate call, so editing one
    // leaves the other unchanged.
    this.symbolOptionGroup.optionMappings.put("Daily Relative Volumes", getDefaultRelativeNumericOptionMapping());
    this.symbolOptionGroup.optionMappings.put("Hourly Relative Volumes", getDefaultRelativeNumericOptionMapping());
  }

  /**
   * Maps relative volume thresholds to painters looked up by name: 0.0 to Minus, 0.75 to Circle
   * and 1.25 to Plus. A name with no registered painter falls back to the default style, which may
   * be null.
   */
  private NumericOptionMapping<SymbolPainter> getDefaultRelativeNumericOptionMapping()
  {
    NumericOptionMapping<SymbolPainter> mapping = new NumericOptionMapping<SymbolPainter>();
    mapping.addMapping(0.0, optionFinder.getOption("Minus"));
    mapping.addMapping(0.75, optionFinder.getOption("Circle"));
    mapping.addMapping(1.25, optionFinder.getOption("Plus"));

    return mapping;
  }

  /**
   * Returns the set itself rather than a copy, in registry order.
   */
  public Collection<Option<SymbolPainter>> getAllSymbolStyles()
  {
    return this.allSymbolStyles;
  }

  public double getScaleFactor()
  {
    return this.scaleFactor;
  }

  /**
   * Unlike the boolean setters, this notifies and redraws even when the value does not change.
   * Each listener receives the name scaleFactor with the old and new values, for example 1.0 and
   * 2.0, before the redraw is requested.
   */
  public void setScaleFactor(double scaleFactor)
  {
    final double old = this.scaleFactor;
    this.scaleFactor = scaleFactor;
    for(CarCountsLayer.ValueChangedListener l : this.layer.scaleFactorListeners)
    {
      l.valueChanged("scaleFactor", old, scaleFactor);
    }
    this.layer.getModel().requestRedraw();
  }

  /**
   * Writes showLinkLabels and requests a redraw only on a real change, so setting the same value
   * twice redraws once.
   */
  public void setShowCountLabels(boolean showLinkLabels)
  {
    boolean oldValue = this.showLinkLabels;
    this.showLinkLabels = showLinkLabels;
    if(oldValue != this.showLinkLabels)
    {
      this.layer.getModel().requestRedraw();
    }
  }

  /**
   * Same change check as above, applied to showCountDirection.
   */
  public void setShowCountDirection(boolean showLinkDirection)
  {
    boolean oldValue = this.showCountDirection;
    this.showCountDirection = showLinkDirection;
    if(oldValue != this.showCountDirection)
    {
      this.layer.getModel().requestRedraw();
    }
  }

  // --- Symbol object support ---
  private final ConfigUtils.OptionFinder<SymbolPainter> optionFinder;

  /**
   * Returns the first style whose name equals required exactly, or else defaultSymbolStyle; for
   * example, "Plus" with no Plus painter gives the first registered painter.
   */
  private Option<SymbolPainter> findDataPainter(final String required)
  {
    for (final Option<SymbolPainter> o : this.allSymbolStyles)
    {
      if (o.getName().equals(required)) { return o; }
    }
    return defaultSymbolStyle;
  }
}
