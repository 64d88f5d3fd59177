/*
 * Holds the display settings for analyzed transit routes: relation style, color, transparency,
 * width and arrow size, relation label settings, stop circle settings, and the stop and relation
 * attribute managers. The constructor fills each selector group with fixed defaults and hides
 * stops. The static setVehicleLoadDefaultSettings later turns relations on and colors them by a
 * named attribute through a three-stop ramp. getAllRelationStyles caches the available relation
 * painter options and reloads them only when their version changes. Attribute lookup by name goes
 * to the relation attributes only.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.data.relations.painters.RelationPainterOptions;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaGenerationMethod;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.TransitStopOrAreaAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Display settings for the analyzed transit routes, including relation and circle styles.
 *
 */
public class AnalyzedTransitRoutesDisplaySettingsData extends AbstractDisplaySettingsData {
	
	/**
	 * Relation Settings
	 */
	public RelationPainter.ArrowStyle arrowStyle = RelationPainter.ArrowStyle.DOUBLE_FILLED;
	/**
	 * Defaults copied into the relation and label groups by the constructor; colors are kept as
	 * int values, the form ColorUtils.color2int returns.
	 */
	private static final int defaultRelationLabelColor = ColorUtils.color2int(Color.RED);
	private static final int defaultRelationLabelBackgroundColor = ColorUtils.color2int(Color.BLACK);
	private static final float defaultRelationLabelTransparency = 0;
	private static final int defaultRelationLabelFontSize = 14;
	private static final String defaultRelationLabelFont = null;
	private static final int defaultRelationColor = -13386753;
	private static final float defaultRelationTransparency = 0f;
	private static final float defaultRelationWidth = 5f;
	private static final float defaultRelationArrowSize = 20f;
	// CIRCLE
	private static final int defaultCircleRadius = 8;
	private static final float defaultCircleWidth = 2f;
	private static final int defaultCcircleLineColor = -10066330;
	private static final int defaultCircleFillColor = -1;
	public boolean showRelations = false;
	public boolean showRelationLabels = false;
	public boolean showArrow = true;
	public boolean drawCircle = true;
	public boolean fillCircle = true;
	public float circleRadius = defaultCircleRadius;
	public float circleWidth = defaultCircleWidth;
	public int circleLineColor = defaultCcircleLineColor;
	public int circleFillColor = defaultCircleFillColor;
	
	/**
	 * Each group pairs a selector type, such as fixed, mapping, attribute or none, with its
	 * values; the constructor creates them all and sets their defaults.
	 */
	public final FloatGroup relationAttributeGroup;
	public final OptionGroup<RelationPainter> relationOptionGroup;
	public final ColorGroup relationColorGroup;

	public final FloatGroup relationTransparencyGroup;
	public final FloatGroup relationWidthGroup;
	public final FloatGroup relationArrowSizeGroup;
	public boolean relationLabelScaleWithZoom = false;
	public boolean relationLabelScaleWithZoomUseLowerLimit = false;
	public float relationLabelScaleWithZoomLowerLimit = 5F;
	
	public final LabelGroup relationLabelTextGroup;
	public final ColorGroup relationLabelColorGroup;
	public final ColorGroup relationLabelBackgroundColorGroup;
	public final FloatGroup relationLabelTransparencyGroup;
	public final FontGroup relationLabelFontGroup;
	public final FloatGroup relationLabelSizeGroup;

	/**
	 * A LinkedHashSet keeps the style options in the order getAllAsOptions returns them.
	 */
	private final Set<Option<RelationPainter>> allRelationStyles = new LinkedHashSet<>();
	/**
	 * Starts at -1, so the first call to getAllRelationStyles loads the styles unless the options
	 * report version -1.
	 */
	private long allRelationVersion = -1L;
	/**
	 * Resolved once by the name "curve"; the constructor and setVehicleLoadDefaultSettings both
	 * use it as the relation style.
	 */
	private static final Option<RelationPainter> defaultRelationStyle = RelationPainterOptions.getOptionFinder().getOption("curve");
	
	public NumericColorMapping colorRamp = new NumericColorMapping();
	
	private final AttributesManager<TransitStopOrAreaAttribute> stopAttributes;
	private final AttributesManager<NumericTransitRelationAttribute> relationAttributes;

	public AnalyzedTransitRoutesDisplaySettingsData(AttributesManager<TransitStopOrAreaAttribute> stopAttributes, AttributesManager<NumericTransitRelationAttribute> relationAttributes, Function<StopAreaGenerationMethod, StopAreaProvider> stopAreaProviderFunction) {
		// The superclass receives the function that maps a stop area generation method to its
		// provider.
		super(stopAreaProviderFunction);
		this.stopAttributes = stopAttributes;
		this.relationAttributes = relationAttributes;
		
		final ConfigUtils.OptionFinder<RelationPainter> optionFinder = RelationPainterOptions.getOptionFinder();
		final ConfigUtils.OptionIdentifier<RelationPainter> optionIdentifier = RelationPainterOptions.getOptionIdentifier();
		
		relationAttributeGroup = new FloatGroup(this);
		relationOptionGroup = new OptionGroup<>(this, optionFinder, optionIdentifier, defaultRelationStyle);
		relationColorGroup = new ColorGroup(this);
		relationTransparencyGroup = new FloatGroup(this);
		relationWidthGroup = new FloatGroup(this);
		relationArrowSizeGroup = new FloatGroup(this);
		
		relationLabelTextGroup = new LabelGroup();
		relationLabelColorGroup = new ColorGroup(this);
		relationLabelBackgroundColorGroup = new ColorGroup(this);
		relationLabelTransparencyGroup = new FloatGroup(this);
		relationLabelFontGroup = new FontGroup();
		relationLabelSizeGroup = new FloatGroup(this);
		
		// Stops are hidden by default for this kind of layer; the field belongs to the superclass.
		showStops = false;

		relationOptionGroup.optionFixed = defaultRelationStyle;
		relationColorGroup.colorFixed = defaultRelationColor;
		relationTransparencyGroup.floatFixed = defaultRelationTransparency;
		relationWidthGroup.floatFixed = defaultRelationWidth;
		relationArrowSizeGroup.floatFixed = defaultRelationArrowSize;
		// Unlike the other relation groups, the attribute group starts in ATTRIBUTE mode.
		relationAttributeGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;

		relationLabelColorGroup.colorFixed = defaultRelationLabelColor;
		// The label background starts as NONE, but its fixed color is preset, so switching it to
		// fixed shows black right away.
		relationLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		relationLabelBackgroundColorGroup.colorFixed = defaultRelationLabelBackgroundColor;
		relationLabelTransparencyGroup.floatFixed = defaultRelationLabelTransparency;
		relationLabelFontGroup.fontName = defaultRelationLabelFont;
		relationLabelFontGroup.fontSize = defaultRelationLabelFontSize;
		// The label size group starts at the same value as the font size, 14.
		relationLabelSizeGroup.floatFixed = defaultRelationLabelFontSize;
	}

	public AttributesManager<TransitStopOrAreaAttribute> getStopAttributesManager() {
		return stopAttributes;
	}
	
	public AttributesManager<NumericTransitRelationAttribute> getRelationAttributesManager() {
		return relationAttributes;
	}

	public boolean isShowStops() {
		return showStops;
	}
	
	public boolean isShowStopLabels() {
		return showStopLabels;
	}
	
	public boolean isShowCharts() {
		return showCharts;
	}
	
	public AttributesGroup getChartColorGroup() {
		return chartColorGroup;
	}
	
	/**
	 * Names are resolved only among relation attributes, never among stop attributes.
	 */
	@Override
	public Attribute getAttributeByName(String attributeName) {
		return relationAttributes.getAttributeByName(attributeName);
	}
	
	public Collection<Option<RelationPainter>> getAllRelationStyles() {
		// Reloads only when the option version has changed. The same set instance is returned
		// every time, so callers holding it see later reloads.
		if(allRelationVersion != RelationPainterOptions.getVersion()) {
			allRelationVersion = RelationPainterOptions.getVersion();
			allRelationStyles.clear();
			allRelationStyles.addAll(RelationPainterOptions.getAllAsOptions());
		}
		return allRelationStyles;
	}

	@Override
	Option<ChartPainter> getDefaultChartStyle() {
		// The default chart style is looked up by name on each call.
		return ChartPainterOptions.getOptionFinder().getOption("absolute bar");
	}

	/**
	 * Switches the given settings to a vehicle-load view. It shows relations with the fixed
	 * "curve" style, colors them through a mapping on the named attribute, and resets
	 * transparency, width, arrow size and circle settings to their defaults. Label settings and
	 * stop visibility are left as they are.
	 */
	public static void setVehicleLoadDefaultSettings(AnalyzedTransitRoutesDisplaySettingsData displaySettingsData, String colorAttributeName) {
		displaySettingsData.showRelations = true;

		displaySettingsData.relationOptionGroup.type = SelectorGroup.PropertyType.FIXED;
		displaySettingsData.relationOptionGroup.optionFixed = defaultRelationStyle;
		displaySettingsData.relationColorGroup.type = SelectorGroup.PropertyType.MAPPING;
		displaySettingsData.relationColorGroup.mappingAttributeName = colorAttributeName;
		NumericColorMapping colorMapping = new NumericColorMapping();
		colorMapping.addColor(0, 16777215); // In order to get an alpha to the white, we take the int representation.
		// The ramp has breakpoints at attribute values 0, 1 and 200.
		colorMapping.addColor(1, -65536);
		colorMapping.addColor(200, -256);
		// The ramp is stored under the same attribute name the color group was just set to map by.
		displaySettingsData.relationColorGroup.colorMappings.put(colorAttributeName, colorMapping);
		displaySettingsData.relationTransparencyGroup.type = SelectorGroup.PropertyType.FIXED;
		displaySettingsData.relationTransparencyGroup.floatFixed = defaultRelationTransparency;
		displaySettingsData.relationWidthGroup.type = SelectorGroup.PropertyType.FIXED;
		displaySettingsData.relationWidthGroup.floatFixed = defaultRelationWidth;
		
		displaySettingsData.relationArrowSizeGroup.type = SelectorGroup.PropertyType.FIXED;
		displaySettingsData.relationArrowSizeGroup.floatFixed = defaultRelationArrowSize;
		// Circle settings go back to the same defaults the field initializers use.
		displaySettingsData.drawCircle = true;
		displaySettingsData.fillCircle = true;
		displaySettingsData.circleWidth = defaultCircleWidth;
		displaySettingsData.circleRadius = defaultCircleRadius;
		displaySettingsData.circleLineColor = defaultCcircleLineColor;
		displaySettingsData.circleFillColor = defaultCircleFillColor;
	}
}
