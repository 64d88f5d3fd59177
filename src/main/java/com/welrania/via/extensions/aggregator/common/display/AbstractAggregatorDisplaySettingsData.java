/*
 * Holds every setting of an aggregator layer: which zones are built, which data sources feed them,
 * and the groups that map attributes to colours, sizes, options and text for zones, symbols,
 * charts and labels. Most groups are given this object, whose getAttributeByName looks names up in
 * the layer's attributes manager. Data sources change through addOrUpdateDataSettings, which also
 * calls the layer to add or update the matching attribute, and a version offset records setting
 * changes. checkDataTypes prunes mappings after attribute kinds change, and the style lists are
 * cached against the painter option versions.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.squareGrid.SquareGridAggregation;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Display and data settings of an aggregator layer: the zone style, the data sources, and how
 * zones, symbols, charts and labels are drawn.
 */
public class AbstractAggregatorDisplaySettingsData<D extends AbstractDataSettings<?>> implements AttributeProviderByName {

	public enum AngleType {
		RADIANS, DEGREE
	}

	/**
	 * The unit in which rotation values are given.
	 */
	public static class RotationSettings {
		public AngleType angleType = AngleType.DEGREE;
	}

	protected final AbstractAggregatorLayer<D> layer;

	/**
	 * Being copy-on-write, the list gives iterating callers a snapshot, and they never get a
	 * ConcurrentModificationException while sources are added, replaced or removed.
	 */
	public final List<D> dataSettings = new CopyOnWriteArrayList<>();
	/**
	 * The offset is atomic so that increments from several threads are not lost.
	 */
	private final AtomicLong dataVersionOffset = new AtomicLong(0);

	/**
	 * The default zones are a square grid; zoneGridSize is shown next to the style for grid
	 * aggregations.
	 */
	public String zoneStyleName = SquareGridAggregation.NAME;
	public double zoneGridSize = 500.0;
	public boolean includeEmptyZones = false;
	public double valueForEmptyZones = 0.0;

	public boolean showZone = true;
	public boolean showSymbol = false;
	public boolean showChart = false;
	public boolean showLabel = false;

	public boolean labelScaleWithZoom = false;
	public boolean labelScaleWithZoomUseLowerLimit = false;
	public float labelScaleWithZoomLowerLimit = 5;

	public final RotationSettings symbolRotationSettings = new RotationSettings();
	public final RotationSettings chartRotationSettings = new RotationSettings();

	public final ColorGroup zoneColorGroup;
	public final FloatGroup zoneTransparencyGroup;
	public final ColorGroup zoneLineColorGroup;
	public final FloatGroup zoneLineWidthGroup;

	public final OptionGroup<SymbolPainter> symbolOptionGroup;
	public final ColorGroup symbolColorGroup;
	public final FloatGroup symbolTransparencyGroup;
	public final FloatGroup symbolSizeGroup;
	public final FloatGroup symbolRotationGroup;

	public final OptionGroup<ChartPainter> chartOptionGroup;
	public final AttributesGroup chartColorGroup;
	public final FloatGroup chartTransparencyGroup;
	public final FloatGroup chartSizeGroup;
	public final FloatGroup chartRotationGroup;

	public final LabelGroup labelTextGroup;
	public final ColorGroup labelColorGroup;
	public final ColorGroup labelBackgroundColorGroup;
	public final FloatGroup labelTransparencyGroup;
	public final FontGroup labelFontGroup;
	public final FloatGroup labelSizeGroup;
	public final OptionGroup<LabelPosition> labelPositionGroup;

	private final Set<Option<SymbolPainter>> allSymbolStyles = new LinkedHashSet<>();
	/**
	 * The value -1 marks the cached style set as not yet filled; the set is refilled whenever the
	 * option version differs from the stored one.
	 */
	private long allSymbolsVersion = -1;
	private final Set<Option<ChartPainter>> allChartStyles = new LinkedHashSet<>();
	private long allChartsVersion = -1;

	/**
	 * The range is volatile and replaced as a whole, so readers see either the old range object or
	 * the new one.
	 */
	private volatile ChartRange chartRange = new ChartRange();

	public AbstractAggregatorDisplaySettingsData(AbstractAggregatorLayer<D> layer) {
		this.layer = layer;

		// Most groups receive this object as their AttributeProviderByName; the chart colour,
		// label text and font groups are built without it.
		zoneColorGroup = new ColorGroup(this);
		zoneTransparencyGroup = new FloatGroup(this);
		zoneLineColorGroup = new ColorGroup(this);
		zoneLineWidthGroup = new FloatGroup(this);

		// The default "circle" option is passed here and set again as optionFixed below.
		symbolOptionGroup = new OptionGroup<>(this, SymbolPainterOptions.getOptionFinder(), SymbolPainterOptions.getOptionIdentifier(),
				SymbolPainterOptions.getOptionFinder().getOption("circle"));
		symbolColorGroup = new ColorGroup(this);
		symbolTransparencyGroup = new FloatGroup(this);
		symbolSizeGroup = new FloatGroup(this);
		symbolRotationGroup = new FloatGroup(this);

		chartOptionGroup = new OptionGroup<>(this, ChartPainterOptions.getOptionFinder(), ChartPainterOptions.getOptionIdentifier(),
				ChartPainterOptions.getOptionFinder().getOption("pie"));
		chartColorGroup = new AttributesGroup();
		chartTransparencyGroup = new FloatGroup(this);
		chartSizeGroup = new FloatGroup(this);
		chartRotationGroup = new FloatGroup(this);

		labelTextGroup = new LabelGroup();
		labelColorGroup = new ColorGroup(this);
		labelBackgroundColorGroup = new ColorGroup(this);
		labelTransparencyGroup = new FloatGroup(this);
		labelFontGroup = new FontGroup();
		labelSizeGroup = new FloatGroup(this);
		labelPositionGroup = new OptionGroup<>(this, LabelPositionOptions::findOption, LabelPositionOptions::getIdentifier,
				LabelPositionOptions.wrap(LabelPosition.MIDDLE_CENTER));

		// The default look is half-transparent orange zones with dark grey outlines of width 1,
		// red circles of size 10, charts of size 20 and black labels at size 12.
		zoneColorGroup.colorFixed = new Color(255, 136, 0).getRGB();
		zoneTransparencyGroup.floatFixed = 0.5f;
		zoneLineColorGroup.colorFixed = Color.DARK_GRAY.getRGB();
		zoneLineWidthGroup.floatFixed = 1;

		symbolOptionGroup.optionFixed = SymbolPainterOptions.getOptionFinder().getOption("circle");
		symbolColorGroup.colorFixed = Color.RED.getRGB();
		symbolTransparencyGroup.floatFixed = 0;
		symbolSizeGroup.floatFixed = 10;
		symbolRotationGroup.floatFixed = 0;

		chartTransparencyGroup.floatFixed = 0;
		chartSizeGroup.floatFixed = 20;
		chartRotationGroup.floatFixed = 0;

		labelColorGroup.colorFixed = Color.BLACK.getRGB();
		// The label background group starts as type NONE, with white as its fixed colour.
		labelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
		labelBackgroundColorGroup.colorFixed = Color.WHITE.getRGB();
		labelTransparencyGroup.floatFixed = 0;
		labelFontGroup.fontName = null;
		labelFontGroup.fontSize = 12;
		labelSizeGroup.floatFixed = 12;
	}

	public AbstractAggregatorLayer<D> getLayer() {
		return layer;
	}

	public List<D> getDataSettings() {
		return dataSettings;
	}

	/**
	 * Replaces the data source with the same uuid (and renames its attribute), or adds it with a
	 * new attribute.
	 */
	public void addOrUpdateDataSettings(D settings) {
		// This is a linear search by uuid, and a match is replaced at its own index so the list
		// order is kept. For example, with sources [A, B], a settings object carrying B's uuid
		// replaces index 1 and calls updateAggregatorAttribute.
		for (int i = 0; i < dataSettings.size(); i++) {
			if (dataSettings.get(i).uuid.equals(settings.uuid)) {
				dataSettings.set(i, settings);
				layer.updateAggregatorAttribute(settings);
				return;
			}
		}
		// When no uuid matched, the source is appended and gets its attribute through
		// addAggregatorAttribute.
		dataSettings.add(settings);
		layer.addAggregatorAttribute(settings);
	}

	/**
	 * Added to the sum of the providers' data versions, so a change of the settings makes the
	 * loaded data outdated.
	 */
	public long getDataVersionOffset() {
		return dataVersionOffset.get();
	}

	public void incDataVersionOffset(int increment) {
		// For example, provider versions summing to 10 with offset 3 give 13;
		// incDataVersionOffset(1) makes the total 14, which differs from the total the data was
		// loaded with.
		dataVersionOffset.addAndGet(increment);
	}

	public ChartRange getChartRange() {
		return chartRange;
	}

	public void setChartRange(ChartRange chartRange) {
		this.chartRange = chartRange;
	}

	@Override
	public Attribute getAttributeByName(String name) {
		// Delegates to the layer's attributes manager, so lookups see the layer's current
		// attributes by name.
		return layer.getAttributesManager().getAttributeByName(name);
	}

	/**
	 * Drops mappings whose kind (numeric or discrete) no longer fits the attribute of that name.
	 */
	public void checkDataTypes() {
		// Each attribute is checked against four colour groups, ten float groups and the symbol
		// and chart option groups; mappings under names with no attribute are left alone.
		for (Attribute attribute : layer.getAttributesManager().getAttributes()) {
			boolean numeric = attribute instanceof NumericAttribute;
			String name = attribute.getName();
			for (ColorGroup group : new ColorGroup[] {zoneColorGroup, zoneLineColorGroup, symbolColorGroup, labelColorGroup}) {
				// For example, if "speed" is now numeric and zoneColorGroup maps it with a
				// DiscreteColorMapping, that mapping is removed, while a NumericColorMapping would
				// stay.
				removeMismatch(group.colorMappings, name, numeric, NumericColorMapping.class, DiscreteColorMapping.class);
			}
			for (FloatGroup group : new FloatGroup[] {zoneTransparencyGroup, zoneLineWidthGroup, symbolTransparencyGroup, symbolSizeGroup,
					symbolRotationGroup, chartTransparencyGroup, chartSizeGroup, chartRotationGroup, labelTransparencyGroup, labelSizeGroup}) {
				removeMismatch(group.floatMappings, name, numeric, NumericFloatMapping.class, DiscreteFloatMapping.class);
			}
			removeMismatch(symbolOptionGroup.optionMappings, name, numeric, NumericOptionMapping.class, DiscreteOptionMapping.class);
			removeMismatch(chartOptionGroup.optionMappings, name, numeric, NumericOptionMapping.class, DiscreteOptionMapping.class);
		}
	}

	private static void removeMismatch(Map<String, ?> mappings, String name, boolean numeric, Class<?> numericClass, Class<?> discreteClass) {
		// A missing mapping is null and matches neither class, so nothing is removed.
		Object mapping = mappings.get(name);
		if (numeric ? discreteClass.isInstance(mapping) : numericClass.isInstance(mapping)) {
			mappings.remove(name);
		}
	}

	public Collection<Option<SymbolPainter>> getAllSymbolStyles() {
		// The cached set is rebuilt only when the painter option version has changed. The same set
		// object is returned each time, so a caller holding it sees later refills.
		if (allSymbolsVersion != SymbolPainterOptions.getVersion()) {
			allSymbolsVersion = SymbolPainterOptions.getVersion();
			allSymbolStyles.clear();
			// The LinkedHashSet keeps the order of getAllAsOptions and drops duplicate options.
			allSymbolStyles.addAll(SymbolPainterOptions.getAllAsOptions());
		}
		return allSymbolStyles;
	}

	public Collection<Option<ChartPainter>> getAllChartStyles() {
		// This is the same version-checked cache as for symbol styles, applied to chart painters.
		if (allChartsVersion != ChartPainterOptions.getVersion()) {
			allChartsVersion = ChartPainterOptions.getVersion();
			allChartStyles.clear();
			allChartStyles.addAll(ChartPainterOptions.getAllAsOptions());
		}
		return allChartStyles;
	}
}
