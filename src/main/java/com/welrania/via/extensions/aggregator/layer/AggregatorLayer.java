/*
 * Aggregates the points of point data providers into zones and draws the zones by the aggregated
 * values. The constructor or setDataProvider registers a DataSettings source and calls reloadData,
 * which records the data version and the current time and starts a background thread running
 * loadData. loadData builds one aggregate per zone and source, then publishes zones, values, hull
 * and extent only if no newer load has started meanwhile. display reloads when the time leaves the
 * valid window, a provider's data version changes or the aggregation changed, then lets zone,
 * symbol, chart and label visitors draw the zones in the visible rectangle. Configuration and
 * style IO go through StylesHandler and are followed by a reload.
 */
package com.welrania.via.extensions.aggregator.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.attributes.AreaAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorSetupDialog;
import com.welrania.via.extensions.aggregator.common.display.AggregatorChartDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorLabelDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorLayerStylesIO;
import com.welrania.via.extensions.aggregator.common.display.AggregatorSymbolDisplayVisitor;
import com.welrania.via.extensions.aggregator.common.display.AggregatorZoneDisplayVisitor;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.data.GridAggregation;
import com.welrania.via.extensions.aggregator.layer.dataSettings.AttributesTablePanel;
import com.welrania.via.extensions.aggregator.layer.dataSettings.DataSettings;
import com.welrania.via.extensions.aggregator.odLayer.DataFilter;
import com.welrania.via.extensions.aggregator.squareGrid.SquareGridAggregation;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntryCreator;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Aggregates the points of point data providers into zones (a grid or the shapes of a shape
 * file) and draws the zones by the aggregated values. Each data source gives one numeric zone
 * attribute named like the source.
 */
public class AggregatorLayer extends AbstractAggregatorLayer<DataSettings> {
	public static final String LAYER_TYPE_NAME = "Aggregator";

	/**
	 * Created lazily by getSettingsPanel; until then updateInfo does nothing.
	 */
	private SettingsPanel panel = null;
	/**
	 * The data source edited by the Data and Colors buttons.
	 */
	private DataSettings dataSettings = new DataSettings();
	/**
	 * The summed data version recorded at the last load start, compared by dataOutdated. It starts
	 * at -1, the same value getSumDataVersion gives while any source lacks a provider, so such a
	 * layer is not seen as outdated.
	 */
	private long extDataVersion = -1;
	/**
	 * Volatile because loadData writes these on the loader thread while getExtent and display read
	 * them on other threads.
	 */
	private volatile AbstractLayer.Extent extent = null;
	/**
	 * The window [start, end) in which the loaded data is valid. reloadData widens it to unbounded
	 * when a load starts, so frames drawn while the load runs do not start further loads.
	 */
	private volatile double validTimeRangeStart = Double.NEGATIVE_INFINITY;
	private volatile double validTimeRangeEnd = Double.POSITIVE_INFINITY;

	public AggregatorLayer(ViaModel model, boolean loadNow) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		displaySettingsData = new AbstractAggregatorDisplaySettingsData<>(this);
		// The default source counts the points per zone.
		dataSettings.uuid = UUID.randomUUID();
		dataSettings.name = "Count";
		dataSettings.method = Method.COUNT;
		// The area attribute belongs to the zones themselves and exists whether or not any data
		// source is set.
		attributesManager.addAttribute(new AreaAttribute(attributesFactory, UUID.randomUUID().toString(), this));
		// Starts with a square grid of the configured zone size.
		aggregation = new SquareGridAggregation(displaySettingsData.zoneGridSize);
		if (loadNow) {
			// Without a point data provider in the registry, no source is registered here and the
			// mapping stays unset.
			dataSettings.provider = model.registry().find(PointDataProvider.class);
			if (dataSettings.provider != null) {
				displaySettingsData.addOrUpdateDataSettings(dataSettings);
				displaySettingsData.zoneColorGroup.mappingAttributeName = dataSettings.name;
				displaySettingsData.zoneColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			}
			reloadData();
		}
	}

	public DataSettings getDataSettings() {
		return dataSettings;
	}

	/**
	 * Takes the data source edited in the data dialog, as new source or in place of the one with
	 * the same uuid, and loads the data again.
	 */
	public void setDataProvider(DataSettings dataSettings) {
		this.dataSettings = dataSettings;
		displaySettingsData.addOrUpdateDataSettings(dataSettings);
		// Changes the summed data version even when no provider's own version has changed.
		displaySettingsData.incDataVersionOffset(1);
		// Only a layer with no mapping attribute yet is switched to colour by this source, so an
		// existing choice is kept.
		if (displaySettingsData.zoneColorGroup.mappingAttributeName == null) {
			displaySettingsData.zoneColorGroup.mappingAttributeName = dataSettings.name;
			displaySettingsData.zoneColorGroup.type = SelectorGroup.PropertyType.MAPPING;
		}
		reloadData();
	}

	/**
	 * The colour mapping of the zones by the value of the edited data source.
	 */
	public NumericColorMapping getColorRamp() {
		// Mappings are keyed by source name, not uuid. The lookup falls back to the attribute's
		// default ramp, then to a new mapping.
		ColorMapping mapping = displaySettingsData.zoneColorGroup.colorMappings.get(dataSettings.name);
		if (mapping instanceof NumericColorMapping) {
			return (NumericColorMapping) mapping;
		}
		Attribute attribute = attributesManager.getAttributeByUUID(dataSettings.uuid.toString());
		if (attribute instanceof NumericAggregationZoneAttribute) {
			return ((NumericAggregationZoneAttribute) attribute).getDefaultColorRamp();
		}
		return new NumericColorMapping();
	}

	/**
	 * Colours the zones by the value of the edited data source with the given mapping.
	 */
	public void setColorRamp(NumericColorMapping colorRamp) {
		displaySettingsData.zoneColorGroup.colorMappings.put(dataSettings.name, colorRamp);
		displaySettingsData.zoneColorGroup.mappingAttributeName = dataSettings.name;
		displaySettingsData.zoneColorGroup.type = SelectorGroup.PropertyType.MAPPING;
		// The legend is rebuilt too, since its entries come from zoneColorGroup.
		requestRedraw();
		updateLegend();
	}

	/**
	 * Lists the zone values of the edited data source.
	 */
	public NumericValueEnumerator valueEnumerator() {
		// The attribute is looked up each time the enumerator runs, not when it is created, so it
		// follows the currently edited source and the latest loaded values.
		return listener -> {
			Attribute attribute = attributesManager.getAttributeByUUID(dataSettings.uuid.toString());
			if (attribute instanceof NumericAggregationZoneAttribute) {
				((NumericAggregationZoneAttribute) attribute).listValues(listener);
			}
		};
	}

	@Override
	public AbstractAggregatorSetupDialog getAggregatorSetupDialog() {
		return new AbstractAggregatorSetupDialog(this) {
			{
				// The instance initializer sets the dialog's table to this layer's own attributes
				// panel, which the override below casts back to.
				attributesTable = new AttributesTablePanel(AggregatorLayer.this);
			}

			@Override
			protected void reloadAttributesTableDataSettings() {
				((AttributesTablePanel) attributesTable).reloadDataSettings();
			}

			@Override
			protected void additionalApply() {
				// the zone layer has no settings beyond the common ones
			}
		};
	}

	@Override
	public void addAggregatorAttribute(DataSettings dataSettings) {
		// The attribute takes the source's uuid as its own; loadData, getColorRamp and
		// valueEnumerator find it by that uuid.
		attributesManager.addAttribute(new NumericAggregationZoneAttribute(attributesFactory, dataSettings.uuid.toString(), dataSettings.name, this));
	}

	@Override
	public void updateAggregatorAttribute(DataSettings dataSettings) {
		// Only the name is carried over; an attribute that is missing or not numeric is left
		// alone.
		Attribute attribute = attributesManager.getAttributeByUUID(dataSettings.uuid.toString());
		if (attribute instanceof NumericAggregationZoneAttribute) {
			((NumericAggregationZoneAttribute) attribute).setName(dataSettings.name);
		}
	}

	@Override
	public AttributedDataProvider findProviderByName(String name) {
		for (PointDataProvider provider : model.registry().findAll(PointDataProvider.class)) {
			// Returns the first provider whose name equals the given one; a null name or no match
			// yields null.
			if (name != null && name.equals(provider.getName())) {
				return provider;
			}
		}
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		if (panel == null) {
			panel = new SettingsPanel(this);
			// Fills the info label as soon as the panel exists.
			updateInfo();
		}
		return panel;
	}

	private void updateInfo() {
		if (panel == null) {
			return;
		}
		String text;
		if (displaySettingsData.getDataSettings().isEmpty()) {
			text = "No data source selected.";
		} else if (aggregation == null) {
			text = "No aggregation specified.";
		} else {
			text = aggregation.getName() + ", " + zones.size() + " zones with data";
		}
		// Handed to the event thread because loadData also calls this method from the loader
		// thread.
		SwingUtilities.invokeLater(() -> panel.setInfoLabel(text));
	}

	private long getSumDataVersion() {
		// The offset plus every source's provider version: offset 1 with versions 3 and 5 gives 9.
		// Any source without a provider makes the result -1.
		long sum = displaySettingsData.getDataVersionOffset();
		for (DataSettings d : displaySettingsData.getDataSettings()) {
			if (d.provider == null) {
				return -1;
			}
			sum += d.provider.getDataVersion();
		}
		return sum;
	}

	/**
	 * Loads the data in the background; null when there is nothing to load.
	 */
	private Thread reloadData() {
		aggregationChanged();
		updateInfo();
		// With no source or no aggregation nothing is loaded and extDataVersion stays as it was.
		if (displaySettingsData.getDataSettings().isEmpty() || aggregation == null) {
			return null;
		}
		// Recorded before loading, so provider changes made during the load are seen as outdated
		// on the next display.
		extDataVersion = getSumDataVersion();
		// Each load gets a new number; loadData drops its results if the counter has moved on by
		// the time it publishes.
		final long thisVersion = intDataVersion.incrementAndGet();
		// The time is taken on the calling thread, and every source's filter window is built from
		// it.
		final double currentTime = model.timeModel().getCurrentTime();
		validTimeRangeStart = Double.NEGATIVE_INFINITY;
		validTimeRangeEnd = Double.POSITIVE_INFINITY;
		Thread th = new Thread(() -> loadData(thisVersion, currentTime), "aggregator");
		th.start();
		return th;
	}

	/**
	 * Aggregates the points of every data source into the zones of the aggregation and publishes
	 * zones, values and extent, unless a newer load has started meanwhile.
	 */
	synchronized void loadData(long thisVersion, double currentTime) {
		// A local copy keeps one load on one aggregation even if the field is replaced meanwhile.
		// The method is synchronized, so loads run one at a time.
		Aggregation agg = aggregation;
		agg.reset();
		ExtentCalculator extentCalculator = new ExtentCalculator();
		ConvexHull convexHull = new ConvexHull();
		Set<AggregationZone> loadedZones = new LinkedHashSet<>();
		// Empty zones are created only for grid aggregations.
		boolean emptyZones = agg instanceof GridAggregation && displaySettingsData.includeEmptyZones;
		// The valid window is the intersection of all sources' filter windows: [0, 10) and [5, 20)
		// give [5, 10).
		double validStart = Double.NEGATIVE_INFINITY;
		double validEnd = Double.POSITIVE_INFINITY;
		Map<NumericAggregationZoneAttribute, Map<AggregationZone, Method.Aggregate>> aggregates = new HashMap<>();
		for (DataSettings d : displaySettingsData.getDataSettings()) {
			Attribute attribute = attributesManager.getAttributeByUUID(d.uuid.toString());
			// Sources without a provider or without a numeric zone attribute are skipped and
			// receive no values below.
			if (d.provider == null || !(attribute instanceof NumericAggregationZoneAttribute)) {
				continue;
			}
			DataFilter filter = new DataFilter(d, model, currentTime);
			validStart = Math.max(validStart, filter.getWindowStart());
			validEnd = Math.min(validEnd, filter.getWindowEnd());
			int valueIndex = d.getAttributeIndex(d.getValueField());
			int shareIndex = d.shareFilter == null ? -1 : d.getAttributeIndex(d.shareFilter.fieldName);
			Map<AggregationZone, Method.Aggregate> values = new HashMap<>();
			for (DataPoint dp : d.provider.getDataPoints()) {
				if (!filter.matches(dp)) {
					continue;
				}
				// A point that falls into no zone is dropped and adds to neither extent nor hull.
				AggregationZone zone = agg.getOrCreateZone(dp.getX(), dp.getY());
				if (zone == null) {
					continue;
				}
				// Without a value field, NaN is added so the point still counts in its zone.
				double value = valueIndex < 0 ? Double.NaN : DoubleUtils.asDouble(dp.getAttribute(valueIndex));
				// A point counts as matching only if a share filter with an operation is set and
				// its field exists.
				boolean matching = shareIndex >= 0 && d.shareFilter.operation != null && d.shareFilter.matches(dp.getAttribute(shareIndex));
				values.computeIfAbsent(zone, z -> new Method.Aggregate()).add(value, matching);
				loadedZones.add(zone);
				extentCalculator.addPoint(dp.getX(), dp.getY());
				convexHull.addPoint(dp.getX(), dp.getY());
			}
			// The per-zone aggregates are kept per attribute until the version check below.
			aggregates.put((NumericAggregationZoneAttribute) attribute, values);
		}
		// The grid is filled across the extent of all loaded points; with no point loaded, no
		// empty zones are created.
		if (emptyZones && !loadedZones.isEmpty()) {
			((GridAggregation) agg).createZonesInExtent(extentCalculator.getMinX(), extentCalculator.getMaxX(), extentCalculator.getMinY(), extentCalculator.getMaxY());
			loadedZones.addAll(agg.getZones());
		}
		// The quad tree is built after every zone exists, so region queries during display see
		// them all.
		if (agg instanceof GridAggregation) {
			((GridAggregation) agg).initQuadTree();
		}
		// A newer load has started: nothing is published from this one.
		if (intDataVersion.get() != thisVersion) {
			return;
		}
		for (DataSettings d : displaySettingsData.getDataSettings()) {
			Attribute attribute = attributesManager.getAttributeByUUID(d.uuid.toString());
			// Null for sources skipped above, which keep their previous values.
			Map<AggregationZone, Method.Aggregate> values = aggregates.get(attribute);
			if (values == null) {
				continue;
			}
			Map<AggregationZone, Double> zoneValues = new HashMap<>();
			values.forEach((zone, aggregate) -> zoneValues.put(zone, aggregate.getValue(d.method)));
			// Zones without a point from this source get the configured empty-zone value when
			// empty zones are shown, otherwise whatever the method gives for an aggregate with
			// nothing added.
			double defaultValue = emptyZones ? displaySettingsData.valueForEmptyZones : new Method.Aggregate().getValue(d.method);
			((NumericAggregationZoneAttribute) attribute).setValues(zoneValues, defaultValue);
		}
		ConvexHull.PointIterator pti = convexHull.getHull();
		// The hull iterator is copied into an array sized by its point count.
		Point2D[] hull = new Point2D[pti.pointsCount()];
		for (int i = 0; pti.hasNext(); i++) {
			pti.next();
			hull[i] = new Point2D.Double(pti.x(), pti.y());
		}
		convexHullPoints = hull;
		// Zones are replaced by a whole new set rather than changed in place, so readers see
		// either the old or the new set.
		zones = loadedZones;
		// No extent when no zone was loaded; the bounds are narrowed to float for the layer
		// extent.
		extent = loadedZones.isEmpty() ? null : new AbstractLayer.Extent((float) extentCalculator.getMinX(), (float) extentCalculator.getMinY(),
				(float) extentCalculator.getMaxX(), (float) extentCalculator.getMaxY());
		// The valid window narrows only now, after the values are in place.
		validTimeRangeStart = validStart;
		validTimeRangeEnd = validEnd;
		displaySettingsData.setChartRange(new ChartRange());
		// Info, redraw, model extent and legend are refreshed after publishing so they reflect the
		// new zones.
		updateInfo();
		model.requestRedraw();
		model.recalcExtent();
		updateLegend();
	}

	private boolean dataOutdated() {
		// With no sources the layer is never outdated.
		if (displaySettingsData.getDataSettings().isEmpty()) {
			return false;
		}
		return extDataVersion != getSumDataVersion();
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// Any of these conditions starts a new background load; the old zones are drawn until it
		// publishes.
		if (time < validTimeRangeStart || time >= validTimeRangeEnd || dataOutdated() || aggregationChanged()) {
			displaySettingsData.checkDataTypes();
			Thread th = reloadData();
			// When the painter is recording, the frame waits for the load so it holds the new
			// data; an interrupt ends the wait and restores the thread's interrupt flag.
			if (th != null && drawer.getPainter().isRecording()) {
				try {
					th.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		// Without an aggregation there are no zones to draw.
		if (aggregation == null) {
			return;
		}
		if (displaySettingsData.showChart) {
			updateChartCacheIfNecessary(time);
		}
		final Rectangle2D r = drawer.getPainter().getVisibleRect();
		// The identity is kept unless both base and target CRS are set; then points are
		// transformed from base to target and the painter switches to the target CRS.
		CoordinateTransformation ct = new IdentityTransformation();
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}
		if (displaySettingsData.showZone) {
			// The passes run in a fixed order, so symbols, charts and labels are drawn over the
			// zones.
			aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new AggregatorZoneDisplayVisitor<>(drawer, this, ct, time));
		}
		if (displaySettingsData.showSymbol) {
			aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new AggregatorSymbolDisplayVisitor<>(drawer, this, ct, time));
		}
		if (displaySettingsData.showChart) {
			aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new AggregatorChartDisplayVisitor<>(drawer, this, ct, time));
		}
		if (displaySettingsData.showLabel) {
			aggregation.forAllZoneInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new AggregatorLabelDisplayVisitor<>(drawer, this, ct, time));
		}
	}

	@Override
	public AbstractLayer.Extent getExtent() {
		return extent;
	}

	@Override
	public void updateLegend() {
		ViaLegend legend = model.getLegend();
		// This layer's entries are removed first so repeated calls do not duplicate them; with
		// zones hidden the legend keeps none for it.
		legend.removeAll(this);
		if (aggregation == null || !displaySettingsData.showZone) {
			return;
		}
		ViaLegendEntryCreator.GroupProvider groupProvider = new ViaLegendEntryCreator.GroupProvider();
		groupProvider.colorGroup = displaySettingsData.zoneColorGroup;
		groupProvider.transparencyGroup = displaySettingsData.zoneTransparencyGroup;
		// Each entry icon is a 16 by 16 square filled with the entry's colour; size, width and
		// angle are ignored.
		ViaLegendEntryCreator.LegendIconCreator iconCreator = (color, size, width, angle) -> IconCreator.createIcon(16, 16, g -> {
			g.setColor(ColorUtils.int2color(color));
			g.fillRect(0, 0, 16, 16);
		});
		// The key includes the layer uuid, keeping entries of several aggregator layers apart.
		ViaLegendEntryCreator.createEntries(legend, this, iconCreator, "aggregator:zones:" + getUUID(), getName(), groupProvider);
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		AggregatorLayerStylesIO.storeConfiguration(config, this, new StylesHandler());
	}

	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		AggregatorLayerStylesIO.loadConfiguration(config, this, new StylesHandler());
		// The sources read from the configuration are loaded right away.
		reloadData();
	}

	@Override
	public void saveStyle(Group style) {
		AggregatorLayerStylesIO.saveStyle(style, this, new StylesHandler());
	}

	@Override
	public void loadStyle(Group style) {
		AggregatorLayerStylesIO.loadStyle(style, this, new StylesHandler());
		// A style can change sources and aggregation, so the data is loaded again.
		reloadData();
	}

	/**
	 * Point data sources carry nothing beyond the common settings; the first one loaded becomes
	 * the edited source.
	 */
	private class StylesHandler implements AggregatorLayerStylesIO.LayerStylesHandler {
		/**
		 * Each IO call creates a new handler, so within each call the first source added becomes
		 * the edited one.
		 */
		private boolean first = true;

		@Override
		public void loadProvider(Group data, AbstractDataSettings<?> settings) {
			// A name that finds no point data provider leaves the source without one, so loadData
			// skips it and getSumDataVersion gives -1.
			AttributedDataProvider provider = findProviderByName(data.getParamValue("provider"));
			((DataSettings) settings).provider = provider instanceof PointDataProvider ? (PointDataProvider) provider : null;
		}

		@Override
		public void addOrUpdateDataSettings(AbstractDataSettings<?> settings) {
			displaySettingsData.addOrUpdateDataSettings((DataSettings) settings);
			if (first) {
				dataSettings = (DataSettings) settings;
				first = false;
			}
		}

		@Override
		public AbstractDataSettings<?> createDataSettings() {
			return new DataSettings();
		}

		@Override
		public void loadDataSettings(Group data, AbstractDataSettings<?> settings) {
			// nothing specific
		}

		@Override
		public void saveDataSettings(Group data, AbstractDataSettings<?> settings) {
			// nothing specific
		}
	}
}
