/*
 * Builds legend entries for a layer's symbol styling from up to six property groups (shape option,
 * color, transparency, size, width and rotation), and converts chart option groups and attribute
 * groups into the group types that step reads. createEntries first counts how many mapped values
 * each group yields. It then settles a fallback value for each property and either adds one
 * combined entry or, for each property with several values, a header entry followed by one entry
 * per mapped value. Icons come from the caller's LegendIconCreator, except option entries, which
 * ask each mapped SymbolPainter for its own icon. The conversion helpers wrap every ChartPainter
 * in SymbolPainterWrapper so chart options can travel the same path.
 */
package com.welrania.via.legend;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.symbols.painters.CircleSymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.layers.Layer;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.Icon;

public class ViaLegendEntryCreator {

	/**
	 * Fallback icon settings, kept whenever a group is null or yields more than one value;
	 * iconWidth and iconHeight are the pixel box handed to painters, while iconSize and
	 * strokeWidth go into every icon creation and are scaled only inside the size and width
	 * subgroups.
	 */
	public static final int iconColor = 0xFF000000;
	public static final float iconTransparency = 0;
	public static final int iconHeight = 16;
	public static final int iconWidth = 16;
	public static final float iconSize = 7f;
	public static final float strokeWidth = 4f;
	public static final float iconRotation = 0;
	/**
	 * fill is passed to option painters' getIcon; rotationInRadians is the unit the overload
	 * without a unit flag assumes for rotation values.
	 */
	public static final boolean fill = true;
	public static final boolean rotationInRadians = true;

	/**
	 * Unpacks the provider's six fields into the main overload; any of them may be null and then
	 * counts as an absent property.
	 */
	public static void createEntries(
		final ViaLegend legend,
		final Layer layer,
		final LegendIconCreator iconCreator,
		final String key,
		final String name,
		final GroupProvider groups,
		final boolean rotationInRadians)
	{
		createEntries(legend, layer, iconCreator, key, name,
			groups.optionGroup, groups.colorGroup, groups.transparencyGroup,
			groups.sizeGroup, groups.widthGroup, groups.rotationGroup, rotationInRadians);
	}
	/**
	 * No unit parameter exists here, so rotationInRadians resolves to the class constant (true):
	 * rotation values are read as radians and never converted.
	 */
	public static void createEntries(
		final ViaLegend legend, 
		final Layer layer, 
		final LegendIconCreator iconCreator, 
		final String key, 
		final String name,
		final GroupProvider groups)
	{
		createEntries(legend, layer, iconCreator, key, name,
			groups.optionGroup, groups.colorGroup, groups.transparencyGroup,
			groups.sizeGroup, groups.widthGroup, groups.rotationGroup, rotationInRadians);
	}
	/**
	 * Creates legend entries. Depending on the values of the properties, the legend consists only of one entry
	 * or of several sub-groups
	 * @param layer the layer to which the icon is associated
	 * @param key should be unique among all keys used in the calling program (e.g. ODTVerkehrsnetzSzenario.0.Haltestelle or MNA.Berlin.Haltestelle)
	 * @param name the name of the icon
	 * @param optionGroup symbol shape setting
	 * @param colorGroup symbol color setting
	 * @param transparencyGroup symbol transparency setting
	 * @param sizeGroup symbol size setting
	 * @param widthGroup symbol width setting
	 * @param rotationGroup symbol rotation setting
	 */
	public static void createEntries(
		final ViaLegend legend,
		final Layer layer,
		final LegendIconCreator iconCreator,
		final String key,
		final String name,
		final OptionGroup<SymbolPainter> optionGroup,
		final ColorGroup colorGroup,
		final FloatGroup transparencyGroup,
		final FloatGroup sizeGroup,
		final FloatGroup widthGroup,
		final FloatGroup rotationGroup,
		final boolean rotationInRadians)
	{
		// get the number of options, colors, sizes, etc.
		int numOptions = 1;
		int numColors = 1;
		int numTransparencies = 1;
		int numSizes = 1;
		int numWidths = 1;
		int numRotations = 1;

		// A count other than one comes only from a MAPPING-type group whose mappingAttributeName
		// finds a mapping; a null group, another type or a missing mapping counts as one value. An
		// empty mapping gives zero, which fails the single-entry test below yet adds no subgroup,
		// so when every other count is one nothing is added.
		if (optionGroup != null && optionGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final OptionMapping<SymbolPainter> optionMapping = optionGroup.optionMappings.get(optionGroup.mappingAttributeName);
			if (optionMapping != null) {
				numOptions = optionMapping.size();
			}
		}
		if (colorGroup != null && colorGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final ColorMapping mapping = colorGroup.colorMappings.get(colorGroup.mappingAttributeName);
			if (mapping != null) {
				numColors = mapping.size();
			}
		}
		if (transparencyGroup != null && transparencyGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final FloatMapping mapping = transparencyGroup.floatMappings.get(transparencyGroup.mappingAttributeName);
			if (mapping != null) {
				numTransparencies = mapping.size();
			}
		}
		if (sizeGroup != null && sizeGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final FloatMapping mapping = sizeGroup.floatMappings.get(sizeGroup.mappingAttributeName);
			if (mapping != null) {
				numSizes = mapping.size();
			}
		}
		if (widthGroup != null && widthGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final FloatMapping mapping = widthGroup.floatMappings.get(widthGroup.mappingAttributeName);
			if (mapping != null) {
				numWidths = mapping.size();
			}
		}
		if (rotationGroup != null && rotationGroup.type == SelectorGroup.PropertyType.MAPPING) {
			final FloatMapping mapping = rotationGroup.floatMappings.get(rotationGroup.mappingAttributeName);
			if (mapping != null) {
				numRotations = mapping.size();
			}
		}


		// Each fallback is replaced by its group's fixed value only when the group exists and
		// yields exactly one value, so a MAPPING group with a single entry uses its fixed value,
		// not that entry, and a group with several values leaves the fallback in place for the
		// other subgroups' icons.
		SymbolPainter defaultPainter = new CircleSymbolPainter(iconWidth, iconHeight, iconColor);
		int defaultColor = iconColor;
		float defaultTransparency = iconTransparency;
		float defaultSize = iconSize;
		float defaultWidth = strokeWidth;
		float defaultRotation = iconRotation;

		if (optionGroup != null && numOptions == 1) {
			defaultPainter = optionGroup.optionFixed == null ? null : optionGroup.optionFixed.get();
		}
		if (colorGroup != null && numColors == 1) {
			defaultColor = colorGroup.colorFixed;
		}
		if (transparencyGroup != null && numTransparencies == 1) {
			defaultTransparency = transparencyGroup.floatFixed;
		}
		if (sizeGroup != null && numSizes == 1) {
			defaultSize = sizeGroup.floatFixed;
		}
		if (widthGroup != null && numWidths == 1) {
			defaultWidth = widthGroup.floatFixed;
		}
		if (rotationGroup != null && numRotations == 1) {
			defaultRotation = rotationGroup.floatFixed;
			// A fixed rotation given in degrees is converted to radians, e.g. 90 becomes about
			// 1.5708; the fallback 0 needs no conversion.
			if (!rotationInRadians) {
				defaultRotation *= Math.PI / 180;
			}
		}

		// Largest mapped size and width, used below so the largest value draws at iconSize (or
		// twice strokeWidth). Starting at 1 means values up to 1 are never scaled up: with sizes
		// 0.5 and 0.25, maxSize stays 1 and the icons get 3.5 and 1.75. Both are read from the
		// mapping under mappingAttributeName whatever the group's type is.
		float maxSize = 1f;
		float maxWidth = 1f;
		if (sizeGroup != null) {
			final FloatMapping fm = sizeGroup.floatMappings.get(sizeGroup.mappingAttributeName);
			if (fm instanceof NumericFloatMapping) {
				final NumericFloatMapping nfm = (NumericFloatMapping) fm;
				for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
					maxSize = Math.max(maxSize, e.value);
				}
			}
			if (fm instanceof DiscreteFloatMapping) {
				final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
				for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
					maxSize = Math.max(maxSize, e.value);
				}
			}
		}
		if (widthGroup != null) {
			final FloatMapping fm = widthGroup.floatMappings.get(widthGroup.mappingAttributeName);
			if (fm instanceof NumericFloatMapping) {
				final NumericFloatMapping nfm = (NumericFloatMapping) fm;
				for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
					maxWidth = Math.max(maxWidth, e.value);
				}
			}
			if (fm instanceof DiscreteFloatMapping) {
				final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
				for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
					maxWidth = Math.max(maxWidth, e.value);
				}
			}
		}

		// Every count is one: a single entry under the plain key and name, with its color combined
		// with the fallback transparency, drawn with the iconSize and strokeWidth constants and
		// defaultRotation.
		if (numOptions == 1 && numColors == 1 && numTransparencies == 1 &&
				numSizes == 1 && numWidths == 1 && numRotations == 1)
		{
			// only one entry required
			final int color = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
			legend.addEntry(layer, key, iconCreator.createIcon(color, iconSize, strokeWidth, defaultRotation), name);
		}
		else {
			// subgroups required
			if (numOptions > 1) {
				// A count above one is only set for a non-null group, so no null check is needed.
				// Each property with several values gets a header entry with no icon, labelled
				// with its mapping attribute name, under key plus a suffix such as .options,
				// followed by one entry per value under key.options.<mapping key>.
				legend.addEntry(layer, key + ".options", null, optionGroup.mappingAttributeName);
				final OptionMapping<SymbolPainter> om = optionGroup.optionMappings.get(optionGroup.mappingAttributeName);
				final int iconColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
				// Option icons come from each mapped painter rather than iconCreator, all in the
				// fallback color. Numeric keys are labelled through Double.toString, so a key of 2
				// reads 2.0. A mapping that is neither numeric nor discrete adds only the header.
				if (om instanceof NumericOptionMapping) {
					final NumericOptionMapping<SymbolPainter> nom = (NumericOptionMapping<SymbolPainter>) om;
					for (final NumericOptionMapping.Entry<SymbolPainter> e : nom.getEntries()) {
						legend.addEntry(layer, key + ".options." + e.key, e.value.get().getIcon(iconWidth, iconHeight, iconColor, iconSize, fill),
							Double.toString(e.key));
					}
				}
				if (om instanceof DiscreteOptionMapping) {
					final DiscreteOptionMapping<SymbolPainter> dom = (DiscreteOptionMapping<SymbolPainter>) om;
					for (final DiscreteOptionMapping.Entry<SymbolPainter> e : dom.getMappings()) {
						legend.addEntry(layer, key + ".options." + e.key, e.value.get().getIcon(iconWidth, iconHeight, iconColor, iconSize, fill),
							e.key);
					}
				}
			}
			if (numColors > 1) {
				legend.addEntry(layer, key + ".colors", null, colorGroup.mappingAttributeName);
				final ColorMapping cm = colorGroup.colorMappings.get(colorGroup.mappingAttributeName);
				// Each color entry keeps its own argb with the fallback transparency; its key
				// suffix and label come from the mapped value, not from the color.
				if (cm instanceof NumericColorMapping) {
					final NumericColorMapping ncm = (NumericColorMapping) cm;
					for (final NumericColorMapping.Entry e : ncm.getEntries()) {
						final int iconColor = ColorUtils.applyTransparency(e.argb, defaultTransparency);
						legend.addEntry(layer, key + ".colors." + e.value, iconCreator.createIcon(iconColor, iconSize, strokeWidth, defaultRotation),
							Double.toString(e.value));
					}
				}
				if (cm instanceof DiscreteColorMapping) {
					final DiscreteColorMapping dcm = (DiscreteColorMapping) cm;
					for (final DiscreteColorMapping.Entry e : dcm.getMappings()) {
						final int iconColor = ColorUtils.applyTransparency(e.argb, defaultTransparency);
						legend.addEntry(layer, key + ".colors." + e.value, iconCreator.createIcon(iconColor, iconSize, strokeWidth, defaultRotation),
							e.value);
					}
				}
			}
			if (numTransparencies > 1) {
				legend.addEntry(layer, key + ".transparencies", null, transparencyGroup.mappingAttributeName);
				final FloatMapping fm = transparencyGroup.floatMappings.get(transparencyGroup.mappingAttributeName);
				// Transparency entries vary only the transparency applied to the fallback color:
				// e.value is the transparency, e.key names the entry.
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
						final int iconColor = ColorUtils.applyTransparency(defaultColor, e.value);
						legend.addEntry(layer, key + ".transparencies." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth, defaultRotation),
							Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						final int iconColor = ColorUtils.applyTransparency(defaultColor, e.value);
						legend.addEntry(layer, key + ".transparencies." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth, defaultRotation),
							e.key);
					}
				}
			}
			if (numSizes > 1) {
				legend.addEntry(layer, key + ".sizes", null, sizeGroup.mappingAttributeName);
				final FloatMapping fm = sizeGroup.floatMappings.get(sizeGroup.mappingAttributeName);
				final int iconColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
						// Size is scaled against maxSize: with mapped sizes 2, 4 and 8, maxSize is
						// 8 and the icons get 7*2/8 = 1.75, then 3.5 and 7.
						legend.addEntry(layer, key + ".sizes." + e.key, iconCreator.createIcon(iconColor, iconSize * e.value / maxSize, strokeWidth, defaultRotation),
							Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						legend.addEntry(layer, key + ".sizes." + e.key, iconCreator.createIcon(iconColor, iconSize * e.value / maxSize, strokeWidth, defaultRotation),
							e.key);
					}
				}
			}
			if (numWidths > 1) {
				legend.addEntry(layer, key + ".widths", null, widthGroup.mappingAttributeName);
				final FloatMapping fm = widthGroup.floatMappings.get(widthGroup.mappingAttributeName);
				final int iconColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
						// The largest width draws at twice strokeWidth: with widths 1 and 2,
						// maxWidth is 2 and the icons get 4*2*1/2 = 4 and 8.
						legend.addEntry(layer, key + ".widths." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth * 2 * e.value / maxWidth, defaultRotation),
							Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						legend.addEntry(layer, key + ".widths." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth * 2 * e.value / maxWidth, defaultRotation),
							e.key);
					}
				}
			}
			if (numRotations > 1) {
				legend.addEntry(layer, key + ".rotations", null, rotationGroup.mappingAttributeName);
				final FloatMapping fm = rotationGroup.floatMappings.get(rotationGroup.mappingAttributeName);
				final int iconColor = ColorUtils.applyTransparency(defaultColor, defaultTransparency);
				if (fm instanceof NumericFloatMapping) {
					final NumericFloatMapping nfm = (NumericFloatMapping) fm;
					for (final NumericFloatMapping.Entry e : nfm.getEntries()) {
						// Each mapped rotation is converted like the fixed one when given in
						// degrees, e.g. 180 becomes about 3.1416.
						float rotation = e.value;
						if (!rotationInRadians) {
							rotation *= Math.PI / 180;
						}
						legend.addEntry(layer, key + ".rotations." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth, rotation),
							Double.toString(e.key));
					}
				}
				if (fm instanceof DiscreteFloatMapping) {
					final DiscreteFloatMapping dfm = (DiscreteFloatMapping) fm;
					for (final DiscreteFloatMapping.Entry e : dfm.getMappings()) {
						float rotation = e.value;
						if (!rotationInRadians) {
							rotation *= Math.PI / 180;
						}
						legend.addEntry(layer, key + ".rotations." + e.key, iconCreator.createIcon(iconColor, iconSize, strokeWidth, rotation),
							e.key);
					}
				}
			}
		}
	}


	/**
	 * Bundles the six property groups for the short overloads; a field left null is treated as an
	 * absent property that keeps its fallback.
	 */
	public static class GroupProvider {
		public OptionGroup<SymbolPainter> optionGroup;
		public ColorGroup colorGroup;
		public FloatGroup transparencyGroup;
		public FloatGroup sizeGroup;
		public FloatGroup widthGroup;
		public FloatGroup rotationGroup;
	}


	/**
	 * Draws one legend icon; createEntries passes a color already combined with transparency and a
	 * rotation already converted from degrees when needed.
	 */
	public interface LegendIconCreator {
		Icon createIcon(int color, float size, float width, float rotation);
	}


	/**
	 * Rebuilds a chart option group as a symbol option group that createEntries can read. The new
	 * group has no value provider, finder, identifier or default option; only its type, both
	 * attribute names, the fixed option and the option mappings are carried over. Every chart
	 * painter is wrapped, and mappings that are neither discrete nor numeric are dropped.
	 * chartOptionGroup must not be null.
	 */
	public static OptionGroup<SymbolPainter> createSymbolOptionGroupFromChartOptionGroup(OptionGroup<ChartPainter> chartOptionGroup)
	{
		AttributeProviderByName valueProvider = null;
		ConfigUtils.OptionFinder<SymbolPainter> optionFinder = null;
		ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = null;
		Option<SymbolPainter> defaultOption = null;
		OptionGroup<SymbolPainter> symbolOptionGroup = new OptionGroup<>(valueProvider, optionFinder, optionIdentifier, defaultOption);
		symbolOptionGroup.type = chartOptionGroup.type;
		symbolOptionGroup.attributeAttributeName = chartOptionGroup.attributeAttributeName;
		symbolOptionGroup.mappingAttributeName = chartOptionGroup.mappingAttributeName;
		Option<SymbolPainter> symbolOptionFixed = chartOptionGroup.optionFixed == null ? null : createSymbolOptionFromChartOption(chartOptionGroup.optionFixed);
		symbolOptionGroup.optionFixed = symbolOptionFixed;
		
		// Converted mappings keep their original names, so mappingAttributeName still finds the
		// converted mapping.
		chartOptionGroup.optionMappings.forEach((k,v) ->
		{
			if (v instanceof DiscreteOptionMapping)
			{
				DiscreteOptionMapping<SymbolPainter> optionMapping = new DiscreteOptionMapping<>();
				((DiscreteOptionMapping<ChartPainter>) v).getMappings().stream().forEach(entry -> 
					optionMapping.addMapping(entry.key, createSymbolOptionFromChartOption(entry.value))
					);
				symbolOptionGroup.optionMappings.put(k, optionMapping);
			}
			else if (v instanceof NumericOptionMapping)
			{
				NumericOptionMapping<SymbolPainter> optionMapping = new NumericOptionMapping<>();
				((NumericOptionMapping<ChartPainter>) v).getEntries().stream().forEach(entry -> 
					optionMapping.addMapping(entry.key, createSymbolOptionFromChartOption(entry.value))
					);
				symbolOptionGroup.optionMappings.put(k, optionMapping);
			}
		});
		
		return symbolOptionGroup;
	}
	
	/**
	 * Turns the selected attribute settings into a color group with one discrete mapping, each
	 * selected name mapped to its color under the name Attribute. In createEntries, two or more
	 * selected settings yield a .colors subgroup; with one selected the count is one, so
	 * colorFixed is used instead of the mapped color.
	 */
	public static ColorGroup createColorGroupFromAttributesGroup(AttributesGroup attributesGroup)
	{
		DiscreteColorMapping colorMapping = new DiscreteColorMapping();
		attributesGroup.attributeSettings.stream().filter(d -> d.isSelected)
		.forEach(d -> colorMapping.addMapping(d.name, d.color));
		
		AttributeProviderByName valueProvider = null;
		ColorGroup colorGroup = new ColorGroup(valueProvider);
		colorGroup.type = SelectorGroup.PropertyType.MAPPING;
		colorGroup.mappingAttributeName = "Attribute";
		colorGroup.colorMappings.put("Attribute", colorMapping);
		
		return colorGroup;
	}
	
	/**
	 * Keeps the chart option's icon and name and wraps its painter so the option can sit in symbol
	 * option mappings.
	 */
	private static Option<SymbolPainter> createSymbolOptionFromChartOption(Option<ChartPainter> chartOption)
	{
		return new Option<>(chartOption.getIcon(), chartOption.getName(), new SymbolPainterWrapper(chartOption.get()));
	}
	
	// Adapts a ChartPainter to the SymbolPainter interface so it can be used for legend entries.
	private static class SymbolPainterWrapper implements SymbolPainter
	{
		private final ChartPainter chartPainter;

		public SymbolPainterWrapper(ChartPainter chartPainter)
		{
			this.chartPainter = chartPainter;
		}

		@Override
		public String getName()
		{
			return chartPainter.getName();
		}

		@Override
		public String getIdentifier()
		{
			return chartPainter.getIdentifier();
		}

		@Override
		public void displaySymbol(ViaDrawer drawer, float x, float y, float size, int color, boolean outline, float angle)
		{
		}

		@Override
		public Icon getIcon()
		{
			return chartPainter.getIcon();
		}

		@Override
		public Icon getIcon(int width, int height, int color, float size, boolean fill)
		{
			// Forwards every argument except color, so option legend icons for charts don't use
			// the fallback color.
			return chartPainter.getIcon(width, height, size, fill);
		}

		@Override
		public Icon getIcon(int width, int height, int color, float size, boolean fill, float angle)
		{
			return chartPainter.getIcon(width, height, size, fill, angle);
		}
	}
}
