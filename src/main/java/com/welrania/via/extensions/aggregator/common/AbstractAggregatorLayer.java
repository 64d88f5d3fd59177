package com.welrania.via.extensions.aggregator.common;

import com.welrania.via.ViaModel;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DefaultAttributesManager;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteShapeZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericShapeZoneAttribute;
import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorSetupDialog;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.data.GridAggregation;
import com.welrania.via.extensions.aggregator.shapes.ShapesAggregation;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.StylesLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Common part of the aggregator layers: the aggregation (zones), the data sources with one zone
 * attribute each, and the zone attributes the display settings refer to by name.
 */
public abstract class AbstractAggregatorLayer<D extends AbstractDataSettings<?>> extends AbstractLayer implements StylesLayer {
	protected AbstractAggregatorDisplaySettingsData<D> displaySettingsData;
	protected final AttributesManager<Attribute> attributesManager = new DefaultAttributesManager();
	protected final AttributeFactory attributesFactory = new BuiltinAttributesFactory();
	/**
	 * Replaced only in aggregationChanged. It is volatile so other threads see the newest
	 * reference.
	 */
	protected volatile Aggregation aggregation = null;
	/**
	 * The zones holding data of the last load.
	 */
	protected volatile Set<AggregationZone> zones = Collections.emptySet();
	/**
	 * Incremented by every load, so a load can tell whether a newer one started.
	 */
	protected final AtomicLong intDataVersion = new AtomicLong(0);
	protected SettingsPanel<?> settingsPanel = null;
	/**
	 * The shape file attributes added for the current shapes aggregation.
	 */
	private final List<AggregationZoneAttribute> shapeAttributes = new ArrayList<>();

	public AbstractAggregatorLayer(ViaModel model, String typeName, String name) {
		super(model, typeName, name);
	}

	public abstract AbstractAggregatorSetupDialog getAggregatorSetupDialog();

	/**
	 * Creates the zone attribute(s) of a newly added data source.
	 */
	public abstract void addAggregatorAttribute(D dataSettings);

	/**
	 * Follows a change of an existing data source in its attribute(s).
	 */
	public abstract void updateAggregatorAttribute(D dataSettings);

	/**
	 * The data provider of the model with this name, as stored in a configuration.
	 */
	public abstract AttributedDataProvider findProviderByName(String name);

	public AbstractAggregatorDisplaySettingsData<D> getDisplaySettingsData() {
		return displaySettingsData;
	}

	public AttributesManager<Attribute> getAttributesManager() {
		return attributesManager;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public Set<AggregationZone> getZones() {
		return zones;
	}

	/**
	 * The zone attributes, in the order they were added.
	 */
	public List<AggregationZoneAttribute> getAggregationZoneAttributes() {
		return attributesManager.getAttributes().stream()
				.filter(AggregationZoneAttribute.class::isInstance)
				.map(AggregationZoneAttribute.class::cast)
				.collect(Collectors.toList());
	}

	public AggregationZone getZone(double x, double y) {
		// null until a zone style has been applied for the first time.
		if (aggregation == null) {
			return null;
		}
		return aggregation.getZoneForCoord(x, y);
	}

	public void requestRedraw() {
		model.requestRedraw();
	}

	/**
	 * Replaces the aggregation when the zone style or grid size of the display settings no longer
	 * matches it, by one from the registered factory of that name. The attributes of a shape file
	 * follow a shapes aggregation. Returns whether the aggregation was replaced; it stays when no
	 * factory has the name.
	 */
	protected boolean aggregationChanged() {
		String style = displaySettingsData.zoneStyleName;
		Aggregation current = aggregation;
		// Without a selected style, the current aggregation is kept.
		if (style == null) {
			return false;
		}
		// The same name keeps the aggregation, but a grid must also have the same grid size.
		if (current != null && style.equals(current.getName())
				&& (!(current instanceof GridAggregation) || ((GridAggregation) current).getGridSize() == displaySettingsData.zoneGridSize)) {
			return false;
		}
		for (AggregationFactory factory : model.registry().findAll(AggregationFactory.class)) {
			if (style.equals(factory.getName())) {
				// The new aggregation has no data yet, so the zones of the last load are dropped.
				aggregation = factory.createAggregation(displaySettingsData.zoneGridSize);
				zones = Collections.emptySet();
				updateShapeAttributes();
				return true;
			}
		}
		return false;
	}

	private void updateShapeAttributes() {
		// Runs on every change, so shape attributes come back with new random UUIDs. Settings that
		// refer to the old UUIDs no longer find them.
		for (AggregationZoneAttribute attribute : shapeAttributes) {
			attributesManager.removeAttribute(attribute);
		}
		shapeAttributes.clear();
		if (aggregation instanceof ShapesAggregation) {
			ShapesAggregation shapes = (ShapesAggregation) aggregation;
			String[] names = shapes.getShapes().getAttributeNames();
			Class<?>[] types = shapes.getShapes().getAttributeTypes();
			for (int i = 0; i < names.length; i++) {
				AggregationZoneAttribute attribute;
				// Column i of the shape file backs the attribute. Non-numeric columns become
				// discrete attributes.
				if (AttributeHelper.getType(types[i]) == AttributeHelper.AttributeType.NUMERIC) {
					attribute = new NumericShapeZoneAttribute(attributesFactory, UUID.randomUUID().toString(), names[i], i, this);
				} else {
					attribute = new DiscreteShapeZoneAttribute(attributesFactory, UUID.randomUUID().toString(), names[i], i, this);
				}
				shapeAttributes.add(attribute);
				attributesManager.addAttribute(attribute);
			}
		}
	}

	/**
	 * The numeric zone attributes selected for the charts.
	 */
	protected NumericAggregationZoneAttribute[] getChartAttributes() {
		AttributesGroup colorGroup = displaySettingsData.chartColorGroup;
		// When two attributes share a UUID, the merge function keeps the first, so toMap does not
		// throw.
		Map<String, AggregationZoneAttribute> map = getAggregationZoneAttributes().stream()
				.collect(Collectors.toMap(a -> a.getUUID(), a -> a, (a, b) -> a));
		// Selected UUIDs with no attribute map to null and are dropped by the instanceof filter,
		// as are non-numeric attributes.
		return colorGroup.attributeSettings.stream()
				.filter(a -> a.isSelected)
				.map(a -> map.get(a.uuid))
				.filter(a -> a instanceof NumericAggregationZoneAttribute)
				.toArray(NumericAggregationZoneAttribute[]::new);
	}

	/**
	 * Recomputes the value range of the charts when the chart attributes changed or it was reset:
	 * the smallest and largest single value and the smallest and largest stacked sum per zone.
	 */
	protected void updateChartCacheIfNecessary(float time) {
		NumericAggregationZoneAttribute[] attributes = getChartAttributes();
		ChartRange current = displaySettingsData.getChartRange();
		// The cached range is reused while the attributes match and maxValue is set. A NaN
		// maxValue marks a range that must be recomputed.
		if (current.attributesMatch(attributes) && !Double.isNaN(current.maxValue)) {
			return;
		}
		ChartRange range = new ChartRange();
		for (NumericAggregationZoneAttribute attribute : attributes) {
			range.attributes.add(attribute.getUUID());
		}
		// A NaN field of range counts as not yet set, so the first value found becomes both min
		// and max.
		for (AggregationZone zone : zones) {
			double positive = 0;
			double negative = 0;
			for (NumericAggregationZoneAttribute attribute : attributes) {
				double value = attribute.getValue(zone, time);
				if (Double.isNaN(value)) {
					continue;
				}
				range.minValue = Double.isNaN(range.minValue) ? value : Math.min(range.minValue, value);
				range.maxValue = Double.isNaN(range.maxValue) ? value : Math.max(range.maxValue, value);
				// Values 3, -2 and 5 in one zone stack to 8 above zero and -2 below.
				if (value >= 0) {
					positive += value;
				} else {
					negative += value;
				}
			}
			// A zone whose values are all NaN still counts, with sums of 0.
			range.stackedMinValue = Double.isNaN(range.stackedMinValue) ? negative : Math.min(range.stackedMinValue, negative);
			range.stackedMaxValue = Double.isNaN(range.stackedMaxValue) ? positive : Math.max(range.stackedMaxValue, positive);
		}
		displaySettingsData.setChartRange(range);
	}
}
