package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.AttributedData;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Aggregates the items of one data source of the OD layer into relations between the zones of
 * their origin and destination, and hands them to the source's OD attribute.
 */
abstract class ODDataLoader implements Runnable {
	private final ODAggregatorLayer layer;
	protected final ODDataSettings dataSettings;
	private final ODAggregatorAttribute attribute;
	private final Set<AggregationZone> zones;
	private final double defaultZoneValue;
	private final long version;
	private final DataFilter filter;
	private final ExtentCalculator extentCalculator;
	private final ConvexHull convexHull;
	/**
	 * Maps origin to destination to aggregate. Only this loader's thread fills it until run hands
	 * it to the attribute.
	 */
	private final Map<AggregationZone, Map<AggregationZone, Method.Aggregate>> relations = new HashMap<>();
	private final int valueIndex;
	private final int shareIndex;

	ODDataLoader(ODAggregatorLayer layer, ODDataSettings dataSettings, ODAggregatorAttribute attribute, Set<AggregationZone> zones,
			double defaultZoneValue, long version, double currentTime, ExtentCalculator extentCalculator, ConvexHull convexHull) {
		this.layer = layer;
		this.dataSettings = dataSettings;
		this.attribute = attribute;
		this.zones = zones;
		this.defaultZoneValue = defaultZoneValue;
		this.version = version;
		this.filter = new DataFilter(dataSettings, layer.getModel(), currentTime);
		this.extentCalculator = extentCalculator;
		this.convexHull = convexHull;
		this.valueIndex = dataSettings.getAttributeIndex(dataSettings.getValueField());
		// -1 means no share filter, so no item counts as matching.
		this.shareIndex = dataSettings.shareFilter == null ? -1 : dataSettings.getAttributeIndex(dataSettings.shareFilter.fieldName);
	}

	/**
	 * Calls add for every item of the provider.
	 */
	protected abstract void loadItems();

	/**
	 * Counts one item from (fromX, fromY) to (toX, toY) if it passes the filter and both ends lie
	 * in zones. Returns false once a newer load has started, to stop early.
	 */
	protected boolean add(AttributedData item, double fromX, double fromY, double toX, double toY) {
		// Checked for every item, so a superseded load stops soon. Returning false makes loadItems
		// end.
		if (layer.getIntDataVersion() != version) {
			return false;
		}
		if (!filter.matches(item)) {
			return true;
		}
		Aggregation aggregation = layer.getAggregation();
		AggregationZone from = aggregation.getOrCreateZone(fromX, fromY);
		AggregationZone to = aggregation.getOrCreateZone(toX, toY);
		// An end that gets no zone drops the item. It is not counted in the extent or hull either.
		if (from == null || to == null) {
			return true;
		}
		// Without a value field every item adds NaN.
		double value = valueIndex < 0 ? Double.NaN : DoubleUtils.asDouble(item.getAttribute(valueIndex));
		boolean matching = shareIndex >= 0 && dataSettings.shareFilter.operation != null && dataSettings.shareFilter.matches(item.getAttribute(shareIndex));
		relations.computeIfAbsent(from, z -> new HashMap<>()).computeIfAbsent(to, z -> new Method.Aggregate()).add(value, matching);
		// Only items that were counted widen the zone set, extent and convex hull.
		zones.add(from);
		zones.add(to);
		extentCalculator.addPoint(fromX, fromY);
		extentCalculator.addPoint(toX, toY);
		convexHull.addPoint(fromX, fromY);
		convexHull.addPoint(toX, toY);
		return true;
	}

	@Override
	public void run() {
		loadItems();
		// The layer's relation tree indexes the old relations; it counts as invalid until the
		// layer rebuilds it, so no frame reads these relations through it.
		synchronized (layer) {
			// Checked again under the lock. A newer load may have started after loadItems
			// returned, and this older result must not replace its relations.
			if (layer.getIntDataVersion() != version) {
				return;
			}
			layer.relationQuadTreeValid.set(false);
			attribute.setRelations(relations, dataSettings.method, defaultZoneValue);
		}
		// Keeps the intersection of the filter windows of all loaders. A window of 10–50 followed
		// by one of 20–60 leaves 20–50.
		layer.validTimeRangeStart = Math.max(layer.validTimeRangeStart, filter.getWindowStart());
		layer.validTimeRangeEnd = Math.min(layer.validTimeRangeEnd, filter.getWindowEnd());
	}
}
