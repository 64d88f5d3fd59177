/*
 * Holds a facilities layer's display settings: the marker's symbol style, color, transparency and
 * size, the label's text, colors, font and zoom scaling, and which activity types are shown. The
 * constructor builds every setting group and fills in fixed defaults, with the label background
 * switched off. getFacilityOption resolves a per-facility symbol when the style is mapped from an
 * attribute. getFilter turns the filter type and the boolean mappings into the set of activity
 * types to show. Attribute names resolve through the owning layer's attributes manager, so groups
 * built with this object as provider see the same attributes.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.layers.facilities.booleanmapping.BooleanMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class FacilitiesDisplaySettingsData implements AttributeProviderByName {

	private final FacilitiesLayer layer;

	/**
	 * Chooses the source getFilter reads: nothing, the per-type mapping or the combined-type
	 * mapping; USERDEFINED reads neither mapping.
	 */
	enum FilterType {
		NONE,
		USERDEFINED,
		SINGLE,
		COMBINED,
	}

	float scale = 1.0f;

	float labelScaleWithZoomLowerLimit = 5.0f;
	boolean showFacilityLabels = false;
	boolean labelScaleWithZoom = false;
	boolean labelScaleWithZoomUseLowerLimit = false;
	boolean showWhenOpen = false;

	/**
	 * Show or hide flags per activity type: getFilter reads this mapping for SINGLE and
	 * showCombinedActTypes for COMBINED.
	 */
	BooleanMapping showActTypes = new BooleanMapping();
	BooleanMapping showCombinedActTypes = new BooleanMapping();

	/* default styles */
	private final static int defaultFacilityColor = 0xffff00ff;
	private final static float defaultFacilityTransparency = 0;
	private final static float defaultFacilitySize = 5;

	private final static int defaultFacilityLabelColor = 0xff808080;
	private final static float defaultFacilityLabelTransparency = 0;
	private final static int defaultFacilityLabelFontSize = 14;
	private final static String defaultFacilityLabelFont = null;

	String[] allActTypes = new String[0];
	String[] allCombinedActTypes = new String[0];

	FilterType filterType = FilterType.NONE;

	/**
	 * Insertion-ordered, so iteration keeps the order in which the styles were added.
	 */
	final Set<Option<SymbolPainter>> allStyles = new LinkedHashSet<Option<SymbolPainter>>();

	final OptionGroup<SymbolPainter> facilityOptionGroup;

	final ColorGroup facilityColorGroup;
	final FloatGroup facilityTransparencyGroup;
	final FloatGroup facilitySizeGroup;

	final LabelGroup facilityLabelTextGroup;
	final ColorGroup facilityLabelBackgroundColorGroup;
	final ColorGroup facilityLabelColorGroup;
	final FloatGroup facilityLabelTransparencyGroup;
	final FontGroup facilityLabelFontGroup;

	public FacilitiesDisplaySettingsData(FacilitiesLayer layer) {
		this.layer = layer;
		// The default symbol is looked up by the name "triangle", and the same option serves as
		// the group's default and its initial fixed value.
		Option<SymbolPainter> defaultFacilityStyle = SymbolPainterOptions.getOptionFinder().getOption("triangle");

		ConfigUtils.OptionFinder<SymbolPainter> optionFinder = SymbolPainterOptions.getOptionFinder();
		ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = SymbolPainterOptions.getOptionIdentifier();

		facilityOptionGroup = new OptionGroup<SymbolPainter>(this, optionFinder, optionIdentifier, defaultFacilityStyle);
		facilityColorGroup = new ColorGroup(this);
		facilityTransparencyGroup = new FloatGroup(this);
		facilitySizeGroup = new FloatGroup(this);
		// LabelGroup and FontGroup are built without this provider, unlike the other groups.
		facilityLabelTextGroup = new LabelGroup();
		facilityLabelColorGroup = new ColorGroup(this);
		facilityLabelBackgroundColorGroup = new ColorGroup(this);
		facilityLabelTransparencyGroup = new FloatGroup(this);
		facilityLabelFontGroup = new FontGroup();

		facilityOptionGroup.optionFixed = defaultFacilityStyle;

		facilityColorGroup.colorFixed = defaultFacilityColor;
		facilityTransparencyGroup.floatFixed = defaultFacilityTransparency;
		facilitySizeGroup.floatFixed = defaultFacilitySize;

		facilityLabelColorGroup.colorFixed = defaultFacilityLabelColor;
		facilityLabelBackgroundColorGroup.colorFixed = 0xff000000;
		// The label background has a fixed color but type NONE, so no background is selected by
		// default.
		facilityLabelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		facilityLabelTransparencyGroup.floatFixed = defaultFacilityLabelTransparency;
		facilityLabelFontGroup.fontName = defaultFacilityLabelFont;
		facilityLabelFontGroup.fontSize = defaultFacilityLabelFontSize;
	}

	public Option<SymbolPainter> getDefaultOption() {
		return facilityOptionGroup.optionFixed;
	}

	/**
	 * When the style type is MAPPING, the mapping registered for mappingAttributeName decides the
	 * symbol. The facility's attribute value at the given time is read as a NumericAttribute for a
	 * numeric mapping, or as a DiscreteAttribute for a discrete one. The named attribute must be
	 * of the matching kind, because it is cast without a check. In every other case, including a
	 * fixed style, the method returns null, and callers are left to fall back to getDefaultOption.
	 */
	@SuppressWarnings("unchecked")
	public Option<SymbolPainter> getFacilityOption(Facility facility, float time) {
			if(facilityOptionGroup.type == SelectorGroup.PropertyType.MAPPING) {
				OptionMapping<SymbolPainter> optionMapping = (OptionMapping<SymbolPainter>) facilityOptionGroup.getOptionMappingProvider().getOptionMappingForAttribute(facilityOptionGroup.mappingAttributeName);
				Attribute attribute = getAttributeByName(facilityOptionGroup.mappingAttributeName);
				if(optionMapping instanceof NumericOptionMapping<?>) {
					NumericOptionMapping<SymbolPainter> numericOptionMapping = (NumericOptionMapping<SymbolPainter>) optionMapping;

					return numericOptionMapping.getValue(((NumericAttribute)attribute).getValue(facility.getId(), time));
				} else if(optionMapping instanceof DiscreteOptionMapping<?>) {
					DiscreteOptionMapping<SymbolPainter> discreteOptionMapping = (DiscreteOptionMapping<SymbolPainter>) optionMapping;

					return discreteOptionMapping.getValue(((DiscreteAttribute)attribute).getValue(facility.getId(), time));
				}
			}
		return null;
	}

	public float getDefaultSize() {
		return facilitySizeGroup.floatFixed;
	}

	/**
	 * Returns null for NONE, which means no filtering. For SINGLE or COMBINED it collects the keys
	 * whose flag is true: for example, the entries home=true and work=false give {home}.
	 * USERDEFINED yields an empty set.
	 */
	Set<String> getFilter() {
		Set<String> shownActivityTypes = new HashSet<String>();
		if(filterType == FilterType.NONE) {
			return null;
		} else if(filterType == FilterType.SINGLE) {
			for(BooleanMapping.Entry entry: showActTypes.getMappings()) {
				if(entry.value) {
					shownActivityTypes.add(entry.key);
				}
			}
		} else if(filterType == FilterType.COMBINED) {
			for(BooleanMapping.Entry entry: showCombinedActTypes.getMappings()) {
				if(entry.value) {
					shownActivityTypes.add(entry.key);
				}
			}
		}
		return shownActivityTypes;
	}

	@Override
	public Attribute getAttributeByName(String attributeName) {
		return layer.attributes().getAttributeByName(attributeName);
	}

}
