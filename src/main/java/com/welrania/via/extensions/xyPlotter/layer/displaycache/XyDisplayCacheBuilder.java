/*
 * Turns every point of an xy layer's dataset into render-ready cache entries, with coordinates
 * optionally reprojected from a base coordinate reference system to a target one. run brackets
 * buildCache with the GUI delegate's busy counter. buildCache picks the reference systems, then
 * builds either a grouped trajectory cache or a per-point static cache, plus an optional lines
 * cache of the matching kind. Each build method makes providers from the settings groups, and
 * these yield a fixed, attribute-driven or mapped value for each point. The result goes to the
 * layer only if the layer's data version and update counter still equal the values captured at
 * construction.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Enumerator;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.ViaDrawer;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRangeAccumulator;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.layer.VoronoiData;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.AngleType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.ClockDirectionType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.OrientationType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationPropertyType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationSettings;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.attributes.DiscreteXyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.attributes.NumericXyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.attributes.XyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.painters.VoronoiPainter;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup.PropertyType;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.AbstractLayer;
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Coordinate;

/**
 * Builds the display cache for an xy layer. The points (and optionally lines)
 * of the layer's dataset are copied into a cache optimized for fast rendering,
 * with all display properties already resolved from the display settings.
 */
public class XyDisplayCacheBuilder implements Runnable {

	private final XyLayer layer;
	/**
	 * Captured once at construction; every build method reads its property groups, attribute names
	 * and rotation settings from this reference.
	 */
	private final XyDisplaySettingsData settings;
	/**
	 * dataVersion and updateCount are the layer state this build was requested for; buildCache
	 * compares them with the layer's current values before installing anything.
	 */
	private final int dataVersion;
	private final long updateCount;

	/**
	 * The settings are fetched from the layer here, so property changes made after construction
	 * are seen only through the layer calls inside buildCache.
	 */
	public XyDisplayCacheBuilder(final XyLayer layer, final int dataVersion, final long updateCount) {
		this.layer = layer;
		this.settings = layer.getDisplaySettingsData();
		this.dataVersion = dataVersion;
		this.updateCount = updateCount;
	}

	/**
	 * Entry point for running the build as a task; the busy counter is raised before the build and
	 * lowered in finally, so it stays balanced even when buildCache throws.
	 */
	@Override
	public void run() {
		layer.getGuiDelegate().incBusyness();
		try {
			buildCache();
		} finally {
			layer.getGuiDelegate().decBusyness();
		}
	}

	private void buildCache() {
		// With an empty dataset the method returns before setDisplayCache, so the layer keeps
		// whatever display cache it already had.
		if (layer.getDataset().size() == 0) {
			return;
		}
		// Spatial display needs a layer extent; without one the build is skipped in the same way
		// as for an empty dataset.
		if (layer.getDisplaySettingsData() != null
				&& layer.getDisplaySettingsData().coordinateType == XyDisplaySettingsData.CoordinateDisplay.SPATIAL
				&& layer.getExtent() == null) {
			return;
		}

		// The target system comes from the drawer's painter first, with the settings as a
		// fallback; the base system comes from the shown coordinate first, with the painter as a
		// fallback.
		final ViaDrawer drawer = layer.getModel().registry().find(ViaDrawer.class);
		KnownCrs targetCrs = drawer.getPainter().getTargetCrs();
		if (targetCrs == null) {
			targetCrs = settings.getTargetCrs();
		}

		KnownCrs baseCrs = settings.getShownCoordinate().crs;
		if (baseCrs == null) {
			baseCrs = drawer.getPainter().getBaseCrs();
		}

		CoordinateTransformation ct;
		// A transformation is made only when both systems are known; a null ct means every build
		// method uses the stored x and y unchanged.
		if (baseCrs != null && targetCrs != null) {
			ct = CoordinateTransformationFactory.getTransformation(baseCrs.getDescription(), targetCrs.getDescription());
		} else {
			ct = null;
		}

		final boolean isTimeDependent = settings.isTimeDependent();
		final boolean isGrouping = settings.isGrouping();
		final XyPointsCache cache;
		// The trajectory path needs both time dependence and grouping; time dependence alone, or
		// grouping alone, goes through the static per-point cache.
		if (isTimeDependent && isGrouping) {
			cache = buildTrajectoryCache(ct, baseCrs, targetCrs);
			// The chart range is written into the settings right after building, before the
			// version check below, so it is updated even when the cache itself is discarded.
			layer.getDisplaySettingsData().setChartRange(cache.chartRange);
		} else {
			cache = buildStaticPointCache(ct, baseCrs, targetCrs);
			layer.getDisplaySettingsData().setChartRange(cache.chartRange);
		}

		XyLinesCache linesCache = null;
		// A lines cache is built only for COORDINATES_LIST; for any other lines display, null is
		// passed to setDisplayCache as the lines cache.
		if (settings.linesDisplay == XyDisplaySettingsData.LinesDisplay.COORDINATES_LIST) {
			if (isTimeDependent && isGrouping) {
				linesCache = buildTrajectoryLinesCoordinatesCache(ct, targetCrs);
			} else {
				linesCache = buildStaticLinesCoordinatesCache(ct, targetCrs);
			}
		}

		// If the data changed or another update was requested while this build ran, neither the
		// caches nor the Voronoi data are installed, and the newer request's build is left to
		// supply them.
		if (layer.getDataVersion() == dataVersion && layer.getUpdateCounter() == updateCount) {
			layer.setDisplayCache(cache, linesCache);
			// Voronoi data is made only when some cached point uses a VoronoiPainter; otherwise
			// null is set and any earlier Voronoi data is cleared.
			layer.setVoronoiData(hasVoronoiPoints(cache) ? new VoronoiData(layer, cache) : null);
		}
	}

	/**
	 * Linear scan that returns at the first Voronoi painter; a cache with no points yields false.
	 */
	private boolean hasVoronoiPoints(final XyPointsCache cache) {
		for (final XyPoint pt : cache.points()) {
			final SymbolPainter painter = cache.getPainter(pt.painterIndex);
			if (painter instanceof VoronoiPainter) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Points are grouped by the group attribute and, within a group, ordered by dataset position;
	 * each group becomes one trajectory, and properties are resolved per point as in the static
	 * path.
	 */
	private TrajectoryCache buildTrajectoryCache(final CoordinateTransformation transform,
			final KnownCrs sourceCrs, final KnownCrs targetCrs) {
		final XyDataset ds = layer.getDataset();
		// Each build method works on its own clone of the transformation; coordinate is a single
		// output buffer that every reproject call overwrites.
		final CoordinateTransformation ct = transform == null ? null : transform.clone();
		final Coordinate coordinate = ct == null ? null : new Coordinate(0, 0);
		AbstractLayer.Extent e = layer.getUncheckedExtent();
		if (ct != null) {
			final Coordinate c1 = new Coordinate();
			final Coordinate c2 = new Coordinate();
			final Coordinate c3 = new Coordinate();
			final Coordinate c4 = new Coordinate();

			// All four corners of the unchecked layer extent are reprojected and the min and max
			// of the results are taken, because after reprojection the box's corners can trade
			// places. For example, if (minX, minY) maps to x=5 and (minX, maxY) maps to x=3, the
			// new minX is 3.
			ct.reproject(e.minX, e.minY, c1);
			ct.reproject(e.maxX, e.minY, c2);
			ct.reproject(e.minX, e.maxY, c3);
			ct.reproject(e.maxX, e.maxY, c4);

			final float minX = (float) Math.min(Math.min(c1.x, c2.x), Math.min(c3.x, c4.x));
			final float maxX = (float) Math.max(Math.max(c1.x, c2.x), Math.max(c3.x, c4.x));
			final float minY = (float) Math.min(Math.min(c1.y, c2.y), Math.min(c3.y, c4.y));
			final float maxY = (float) Math.max(Math.max(c1.y, c2.y), Math.max(c3.y, c4.y));

			e = new AbstractLayer.Extent(minX, minY, maxX, maxY);
		}


		// Sized for the whole dataset, since every point ends up in some trajectory.
		final TrajectoryCache cache = new TrajectoryCache(layer, ds.size(), e, sourceCrs, targetCrs);

		final String groupAttributeName = settings.getGroupAttributeName();
		final int groupAttributeIndex = settings.getAttributeIndex(groupAttributeName);
		// An index of -1 means no group attribute was found, and then every point goes into group
		// 0, forming a single trajectory.
		final boolean isSingleGroup = groupAttributeIndex == -1;

		final Enumerator<String> groups = new Enumerator<>();
		// One packed key per point; sorting these keys orders points by group without moving any
		// point data.
		final long tempSorter[] = new long[ds.size()];

		int ptIndex = 0;
		for (final XyDataPoint pt : ds.allPoints(settings.getShownCoordinate())) {
			int groupIndex = 0;
			if (!isSingleGroup) {
				// A point without a group value falls in the group of the empty text, as a text
				// column read from a file stores a missing value.
				final String groupName = Objects.toString(pt.getAttribute(groupAttributeIndex), "");
				groupIndex = groups.get(groupName);
			}
			// The group index fills the high 32 bits and the iteration position the low 32 bits,
			// so a plain long sort orders by group first and by position second when group indices
			// are non-negative. For example, group 1 at position 5 gives 4294967301, while group 0
			// at position 9 gives 9 and sorts first. The low half is later passed to ds.getPoint
			// as the point index.
			tempSorter[ptIndex] = encode(groupIndex, ptIndex);
			ptIndex++;
		}

		Arrays.sort(tempSorter);

		// Providers are made once per build; each resolves its settings group to a mapping, an
		// attribute or a fixed value up front, so the per-point calls only look values up.
		final OptionProvider<SymbolPainter> symbolOptionProvider = new OptionProvider<>(settings.symbolOptionGroup);
		final FloatProvider symbolSizeProvider = new FloatProvider(settings.symbolSizeGroup);
		final ColorProvider symbolColorProvider = new ColorProvider(settings.symbolColorGroup);
		final FloatProvider symbolTransparencyProvider = new FloatProvider(settings.symbolTransparencyGroup);
		final FloatProvider symbolRotationProvider = new FloatProvider(settings.symbolRotationGroup);

		final ColorProvider labelColorProvider = new ColorProvider(settings.labelColorGroup);
		final FloatProvider labelTransparencyProvider = new FloatProvider(settings.labelTransparencyGroup);
		final FloatProvider labelSizeProvider = new FloatProvider(settings.labelSizeGroup);
		final OptionProvider<LabelPosition> labelPositionProvider = new OptionProvider<>(settings.labelPositionGroup);

		final AttributesProvider chartValuesProvider = new AttributesProvider(settings.chartColorGroup);
		final OptionProvider<ChartPainter> chartOptionProvider = new OptionProvider<>(settings.chartOptionGroup);
		// Colors of the selected chart attributes that still exist in the layer, in the same order
		// as AttributesProvider's attributes, so the i-th color belongs to the i-th chart value.
		final int chartColors[] = settings.chartColorGroup.attributeSettings.stream().filter(s -> s.isSelected)
				.filter(s -> layer.attributes().getAttributeByUUID(s.uuid) != null)
				.mapToInt(s -> s.color).toArray();
		final FloatProvider chartTransparencyProvider = new FloatProvider(settings.chartTransparencyGroup);
		final FloatProvider chartSizeProvider = new FloatProvider(settings.chartSizeGroup);
		final FloatProvider chartRotationProvider = new FloatProvider(settings.chartRotationGroup);

		final int startTimeAttributeIndex = settings.getAttributeIndex(settings.getStartTimeAttributeName());
		final int endTimeAttributeIndex = settings.getAttributeIndex(settings.getEndTimeAttributeName());
		final int durationAttributeIndex = settings.getAttributeIndex(settings.getDurationAttributeName());

		final int labelAttributeIndices[] = new int[settings.labelTextGroup.parts.size()];
		final List<LabelPart> labelParts = settings.labelTextGroup.parts;
		for (int i = 0; i < labelParts.size(); i++) {
			final LabelPart part = labelParts.get(i);
			labelAttributeIndices[i] = settings.getAttributeIndex(part.attributeName);
		}

		// Rotation panel settings (NaN and infinity guard, clock direction, orientation offset and
		// wrapping) are applied only for MAPPING, ATTRIBUTE or FIXED rotation types; for any other
		// type getRotation returns the raw value.
		final boolean applyRotationSettingsFromPanel = symbolRotationProvider.type == SelectorGroup.PropertyType.MAPPING
				|| symbolRotationProvider.type == SelectorGroup.PropertyType.ATTRIBUTE
				|| symbolRotationProvider.type == SelectorGroup.PropertyType.FIXED;

		final boolean applyChartRotationSettingsFromPanel = chartRotationProvider.type == SelectorGroup.PropertyType.MAPPING
				|| chartRotationProvider.type == SelectorGroup.PropertyType.ATTRIBUTE
				|| chartRotationProvider.type == SelectorGroup.PropertyType.FIXED;

		// The chart range lists the UUID of each chart attribute; the min and max of their values
		// are filled in afterwards from the accumulator.
		for (final Attribute attribute : chartValuesProvider.getAttributes()) {
			cache.chartRange.attributes.add(attribute.getUUID());
		}

		// Collects the chart values of all points in the build, so that the range covers every
		// trajectory.
		final ChartRangeAccumulator accumulator = new ChartRangeAccumulator();

		// A single Trajectory is filled, handed to cache.add, and then cleared for the next group.
		final Trajectory trajectory = new Trajectory();

		// Starting at -1 together with the size check below means the first key never closes a
		// trajectory; groupCount numbers the trajectories 0, 1, 2 in the order they are added,
		// whatever their group indices are.
		int lastGroupIndex = -1;
		int groupCount = 0;

		for (final long key : tempSorter) {
			final int groupIndex = getFirst(key);
			final int ptIndex1 = getSecond(key);

			// A change of group index marks the end of the previous group, whose points are all
			// collected at this point.
			if (groupIndex != lastGroupIndex && trajectory.size() > 0) {
				// finish previous trajectory
				if (cache.dataSettings.hasEndTime) {
					fixEndTimes(trajectory);
				}
				// Next-point rotation needs each point's successor, so it can only run once the
				// whole trajectory is collected.
				if (cache.dataSettings.hasAngle
						&& settings.symbolRotationType == XyDisplaySettingsData.RotationPropertyType.NEXTPOINT) {
					applyRotationToNext(trajectory);
				}
				cache.add(groupCount, trajectory);
				groupCount++;
				trajectory.clear();
			}

			// ptIndex1 is the position from the sort key, so points are read in sorted order even
			// though the keys were built in iteration order.
			final XyDataPoint pt = ds.getPoint(ptIndex1, settings.getShownCoordinate().xAttributeName,
					settings.getShownCoordinate().yAttributeName);

			// A new XyPoint is made for each point because the trajectory collects all of them
			// before cache.add is called.
			final XyPoint ptData = new XyPoint(cache.layer.getDisplaySettingsData(), cache.layer.getDataset());
			double x = pt.getX();
			double y = pt.getY();
			// Unlike the static path, a reprojection failure here is not caught and ends the whole
			// build.
			if (ct != null) {
				ct.reproject(x, y, coordinate);
				x = coordinate.x;
				y = coordinate.y;
			}
			ptData.x = (float) x;
			ptData.y = (float) y;
			ptData.origIndex = pt.getIndex();

			if (cache.dataSettings.hasPainter) {
				ptData.painter = symbolOptionProvider.getOption(pt).get();
				// painterIndex indexes the cache's painter table, which is the table
				// hasVoronoiPoints reads back through getPainter.
				ptData.painterIndex = cache.painters.get(ptData.painter);
			}
			if (cache.dataSettings.hasSize) {
				ptData.size = symbolSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasColor) {
				// The symbol color and the transparency come from separate providers and are
				// combined into one color value for the point.
				ptData.color = ColorUtils.applyTransparency(symbolColorProvider.getColor(pt),
						symbolTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.hasAngle) {
				ptData.angle = getRotation(symbolRotationProvider, pt, applyRotationSettingsFromPanel,
						settings.symbolRotationSettings, settings.symbolRotationType);
			}

			if (cache.dataSettings.hasStartTime) {
				ptData.startTime = getStartTime(pt, startTimeAttributeIndex);
			}
			if (cache.dataSettings.hasEndTime) {
				// The end time can depend on the start time (start plus duration), so the start
				// time must be set first.
				ptData.endTime = getEndTime(pt, ptData.startTime, endTimeAttributeIndex, durationAttributeIndex);
			}
			if (cache.dataSettings.hasLabel) {
				// Label texts are stored once in cache.labels and each point keeps only the index
				// that lookup returns.
				ptData.labelIndex = cache.labels.get(getLabel(pt, labelAttributeIndices, labelParts));
			}
			if (cache.dataSettings.hasLabelColor) {
				ptData.labelColor = ColorUtils.applyTransparency(labelColorProvider.getColor(pt),
						labelTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.hasLabelSize) {
				ptData.labelSize = labelSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasLabelPosition) {
				ptData.labelPosition = labelPositionProvider.getOption(pt).get();
			}

			if (cache.dataSettings.hasChartPainter) {
				ptData.chartPainter = chartOptionProvider.getOption(pt).get();
				ptData.chartPainterIndex = cache.chartPainters.get(chartOptionProvider.getOption(pt).get());
			}
			if (cache.dataSettings.numChartColors > 0) {
				// A new color array is made per point because the transparency can differ from
				// point to point.
				ptData.chartColors = getChartColorsWithTransparency(chartColors, chartTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.numChartValues > 0) {
				ptData.chartValues = chartValuesProvider.getValues(pt);
				// Each point's chart values also feed the accumulator so the chart range covers
				// the whole dataset.
				accumulator.accumulateValues(ptData.chartValues);
			}
			if (cache.dataSettings.hasChartSize) {
				ptData.chartSize = chartSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasChartAngle) {
				ptData.chartAngle = getRotation(chartRotationProvider, pt, applyChartRotationSettingsFromPanel,
						settings.chartRotationSettings, null);
			}
			if (cache.dataSettings.hasChartBaselineColor) {
				// The baseline uses a fixed color constant, and only its transparency follows the
				// chart transparency of the point.
				ptData.chartBaselineColor = ColorUtils.applyTransparency(0xDDCCCCCC,
						chartTransparencyProvider.getFloat(pt));
			}

			trajectory.addPoint(ptData);

			lastGroupIndex = groupIndex;
		}
		// The loop closes a trajectory only at a group change, so the last group is finished here
		// with the same steps.
		if (trajectory.size() > 0) {
			// finish last trajectory
			if (cache.dataSettings.hasEndTime) {
				fixEndTimes(trajectory);
			}
			if (cache.dataSettings.hasAngle
					&& settings.symbolRotationType == XyDisplaySettingsData.RotationPropertyType.NEXTPOINT) {
				applyRotationToNext(trajectory);
			}
			cache.add(groupCount, trajectory);
		}

		// The range attributes were registered before the loop; the value bounds are applied only
		// after every point has been seen.
		accumulator.applyToChartRange(cache.chartRange);
		return cache;
	}

	/**
	 * Each point whose end time is not finite gets the next point's start time, and a point with a
	 * finite end time keeps it. For example, with start times 0, 10, 20 and end times +inf, 15,
	 * +inf, the end times become 10, 15, +inf; the last point always keeps its own end time. NaN
	 * also counts as not finite and is replaced.
	 */
	private static void fixEndTimes(final Trajectory trajectory) {
		XyPoint lastPt = null;
		for (final XyPoint pt : trajectory.points()) {
			if (lastPt != null) {
				lastPt.endTime = pt.startTime;
			}
			lastPt = Float.isFinite(pt.endTime) ? null : pt;
		}
	}

	/**
	 * Each point is turned toward its successor, and the last point copies the angle of the
	 * segment leading into it. Because atan2 takes dx first, the angle is measured from the +y
	 * axis: dx=1, dy=0 gives π/2, and dx=0, dy=1 gives 0. A trajectory with a single point keeps
	 * the angle that getRotation gave it.
	 */
	private static void applyRotationToNext(final Trajectory trajectory) {
		XyPoint lastPt = null;
		for (final XyPoint pt : trajectory.points()) {
			if (lastPt != null) {
				final float dx = pt.x - lastPt.x;
				final float dy = pt.y - lastPt.y;
				lastPt.angle = (float) Math.atan2(dx, dy);
				pt.angle = lastPt.angle;
			}
			lastPt = pt;
		}
	}

	/**
	 * Masking v2 to 32 bits stops a negative int from sign-extending over the high half; for
	 * example, encode(2, 7) gives 8589934599.
	 */
	private static long encode(final int v1, final int v2) {
		return ((v1 & 0xffffffffL) << 32) | ((v2 & 0xffffffffL) << 0);
	}

	/**
	 * The mask after the shift keeps exactly the high 32 bits, so casting back returns the v1
	 * given to encode.
	 */
	private static int getFirst(final long v) {
		return (int)((v >> 32) & 0xffffffffL);
	}

	/**
	 * The int cast keeps the low 32 bits, which hold v2 unchanged.
	 */
	private static int getSecond(final long v) {
		return (int)((v >> 0) & 0xffffffffL);
	}

	/**
	 * Two passes over the dataset: the first finds the bounding box of the reprojected points and
	 * the second resolves each point's properties. In both passes, a point whose reprojection
	 * throws is skipped.
	 */
	private StaticPointCache buildStaticPointCache(final CoordinateTransformation transform,
			final KnownCrs sourceCrs, final KnownCrs targetCrs) {
		final XyDataset ds = layer.getDataset();
		final CoordinateTransformation ct = transform == null ? null : transform.clone();
		final Coordinate coordinate = ct == null ? null : new Coordinate(0, 0);
		final int pointCount = ds.size();
		// The extent here is measured from the points themselves, unlike the other paths, which
		// reproject the corners of the layer extent.
		final BoundingBoxCalculator bbc = new BoundingBoxCalculator();
		for (final XyDataPoint pt : ds.allPoints(settings.getShownCoordinate())) {
			double x = pt.getX();
			double y = pt.getY();
			// addPoint is inside the try, so a point that fails to reproject does not widen the
			// box.
			try {
				if (ct != null) {
					ct.reproject(x, y, coordinate);
					x = coordinate.x;
					y = coordinate.y;
				}
				bbc.addPoint(x, y);
			}
			catch (RuntimeException e) {
				// ignore
			}
		}

		// The bounds are narrowed to float, the precision of the cached coordinates.
		final AbstractLayer.Extent e = new AbstractLayer.Extent((float) bbc.getMinX(), (float) bbc.getMinY(),
				(float) bbc.getMaxX(), (float) bbc.getMaxY());
		final StaticPointCache cache = new StaticPointCache(layer, pointCount, e, sourceCrs, targetCrs);

		final OptionProvider<SymbolPainter> symbolOptionProvider = new OptionProvider<>(settings.symbolOptionGroup);
		final FloatProvider symbolSizeProvider = new FloatProvider(settings.symbolSizeGroup);
		final ColorProvider symbolColorProvider = new ColorProvider(settings.symbolColorGroup);
		final FloatProvider symbolTransparencyProvider = new FloatProvider(settings.symbolTransparencyGroup);
		final FloatProvider symbolRotationProvider = new FloatProvider(settings.symbolRotationGroup);

		final ColorProvider labelColorProvider = new ColorProvider(settings.labelColorGroup);
		final FloatProvider labelTransparencyProvider = new FloatProvider(settings.labelTransparencyGroup);
		final FloatProvider labelSizeProvider = new FloatProvider(settings.labelSizeGroup);
		final OptionProvider<LabelPosition> labelPositionProvider = new OptionProvider<>(settings.labelPositionGroup);

		final AttributesProvider chartValuesProvider = new AttributesProvider(settings.chartColorGroup);
		final OptionProvider<ChartPainter> chartOptionProvider = new OptionProvider<>(settings.chartOptionGroup);
		final int chartColors[] = settings.chartColorGroup.attributeSettings.stream().filter(s -> s.isSelected)
				.filter(s -> layer.attributes().getAttributeByUUID(s.uuid) != null)
				.mapToInt(s -> s.color).toArray();
		final FloatProvider chartTransparencyProvider = new FloatProvider(settings.chartTransparencyGroup);
		final FloatProvider chartSizeProvider = new FloatProvider(settings.chartSizeGroup);
		final FloatProvider chartRotationProvider = new FloatProvider(settings.chartRotationGroup);

		final int startTimeAttributeIndex = settings.getAttributeIndex(settings.getStartTimeAttributeName());
		final int endTimeAttributeIndex = settings.getAttributeIndex(settings.getEndTimeAttributeName());
		final int durationAttributeIndex = settings.getAttributeIndex(settings.getDurationAttributeName());

		final int labelAttributeIndices[] = new int[settings.labelTextGroup.parts.size()];
		final List<LabelPart> labelParts = settings.labelTextGroup.parts;
		for (int i = 0; i < labelParts.size(); i++) {
			final LabelPart part = labelParts.get(i);
			labelAttributeIndices[i] = settings.getAttributeIndex(part.attributeName);
		}

		final boolean applyRotationSettingsFromPanel = symbolRotationProvider.type == SelectorGroup.PropertyType.MAPPING
				|| symbolRotationProvider.type == SelectorGroup.PropertyType.ATTRIBUTE
				|| symbolRotationProvider.type == SelectorGroup.PropertyType.FIXED;

		final boolean applyChartRotationSettingsFromPanel = chartRotationProvider.type == SelectorGroup.PropertyType.MAPPING
				|| chartRotationProvider.type == SelectorGroup.PropertyType.ATTRIBUTE
				|| chartRotationProvider.type == SelectorGroup.PropertyType.FIXED;

		for (final Attribute attribute : chartValuesProvider.getAttributes()) {
			cache.chartRange.attributes.add(attribute.getUUID());
		}

		final ChartRangeAccumulator accumulator = new ChartRangeAccumulator();

		// One XyPoint instance is filled for each point and passed to cache.add. Fields whose
		// dataSettings flag is off are never written, so they keep their initial values for the
		// whole build.
		final XyPoint ptData = new XyPoint(cache.layer.getDisplaySettingsData(), cache.layer.getDataset());

		for (final XyDataPoint pt : ds.allPoints(settings.getShownCoordinate())) {
			double x = pt.getX();
			double y = pt.getY();
			try {
				if (ct != null) {
					ct.reproject(x, y, coordinate);
					x = coordinate.x;
					y = coordinate.y;
				}
			}
			catch (RuntimeException ex) {
				// skip points that cannot be reprojected
				continue;
			}
			ptData.x = (float) x;
			ptData.y = (float) y;
			ptData.origIndex = pt.getIndex();

			if (cache.dataSettings.hasPainter) {
				ptData.painter = symbolOptionProvider.getOption(pt).get();
				ptData.painterIndex = cache.painters.get(symbolOptionProvider.getOption(pt).get());
			}
			if (cache.dataSettings.hasSize) {
				ptData.size = symbolSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasColor) {
				ptData.color = ColorUtils.applyTransparency(symbolColorProvider.getColor(pt),
						symbolTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.hasAngle) {
				ptData.angle = getRotation(symbolRotationProvider, pt, applyRotationSettingsFromPanel,
						settings.symbolRotationSettings, settings.symbolRotationType);
			}

			if (cache.dataSettings.hasStartTime) {
				ptData.startTime = getStartTime(pt, startTimeAttributeIndex);
			}
			if (cache.dataSettings.hasEndTime) {
				ptData.endTime = getEndTime(pt, ptData.startTime, endTimeAttributeIndex, durationAttributeIndex);
			}
			if (cache.dataSettings.hasLabel) {
				ptData.labelIndex = cache.labels.get(getLabel(pt, labelAttributeIndices, labelParts));
			}
			if (cache.dataSettings.hasLabelColor) {
				ptData.labelColor = ColorUtils.applyTransparency(labelColorProvider.getColor(pt),
						labelTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.hasLabelSize) {
				ptData.labelSize = labelSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasLabelPosition) {
				ptData.labelPosition = labelPositionProvider.getOption(pt).get();
			}

			if (cache.dataSettings.hasChartPainter) {
				ptData.chartPainter = chartOptionProvider.getOption(pt).get();
				ptData.chartPainterIndex = cache.chartPainters.get(chartOptionProvider.getOption(pt).get());
			}
			if (cache.dataSettings.numChartColors > 0) {
				ptData.chartColors = getChartColorsWithTransparency(chartColors, chartTransparencyProvider.getFloat(pt));
			}
			if (cache.dataSettings.numChartValues > 0) {
				ptData.chartValues = chartValuesProvider.getValues(pt);
				accumulator.accumulateValues(ptData.chartValues);
			}
			if (cache.dataSettings.hasChartSize) {
				ptData.chartSize = chartSizeProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasChartAngle) {
				ptData.chartAngle = getRotation(chartRotationProvider, pt, applyChartRotationSettingsFromPanel,
						settings.chartRotationSettings, null);
			}
			if (cache.dataSettings.hasChartBaselineColor) {
				ptData.chartBaselineColor = ColorUtils.applyTransparency(0xDDCCCCCC,
						chartTransparencyProvider.getFloat(pt));
			}

			// Entries are keyed by dataset index, not by a running count, so a skipped point
			// leaves its index without an entry.
			final int i = pt.getIndex();
			cache.add(i, ptData);
		}

		accumulator.applyToChartRange(cache.chartRange);

		return cache;
	}

	/**
	 * Radians are used throughout: DEGREE values are converted first, and with the panel settings
	 * applied, the result is folded into the range from −π to π. For example, 270 degrees
	 * clockwise with no orientation offset gives 4.712 rad, which is reduced to −1.571. Likewise,
	 * 45 degrees counterclockwise gives −0.785; with NINE, 1.5π is added, giving 3.927, which
	 * wraps to −2.356.
	 */
	private float getRotation(final FloatProvider rotationProvider, final XyDataPoint pt,
			final boolean applyRotationSettingsFromPanel, final RotationSettings rotationSettings,
			final RotationPropertyType rotationPropertyType) {
		final OrientationType orientation = rotationSettings.orientationType;
		final ClockDirectionType clockDirection = rotationSettings.clockDirectionType;

		float rotation = rotationProvider.getFloat(pt);
		if (rotationSettings.angleType == AngleType.DEGREE) {
			rotation = (float) (rotation * 0.017453292519943295); // PI/180
		}

		// For next-point rotation the provider value is replaced by 0; applyRotationToNext later
		// sets the real angle in the trajectory path. Chart rotation passes null here, so this
		// case never applies to charts.
		if (rotationPropertyType == RotationPropertyType.NEXTPOINT) {
			rotation = 0;
		}

		if (applyRotationSettingsFromPanel) {
			// The NaN and infinity guards run only inside the panel branch; without panel
			// settings, such a value is returned as it is.
			if (Double.isNaN(rotation)) {
				rotation = 0;
			}
			if (Double.isInfinite(rotation)) {
				rotation = 0;
			}

			if (clockDirection == ClockDirectionType.COUNTERCLOCKWISE) {
				rotation *= -1;
			}
			if (orientation == OrientationType.THREE) {
				rotation = (float) (rotation + Math.PI / 2);
			}
			else if (orientation == OrientationType.SIX) {
				rotation = (float) (rotation + Math.PI);
			}
			else if (orientation == OrientationType.NINE) {
				rotation = (float) (rotation + 2 * Math.PI * 0.75);
			}
			// Float rounding of each step can leave the result a hair outside the range, so each
			// loop checks again after every 2π step.
			while (rotation >= Math.PI) {
				rotation = (float) (rotation - 2 * Math.PI);
			}

			while (rotation <= -Math.PI) {
				rotation = (float) (rotation + 2 * Math.PI);
			}
		}
		return rotation;
	}

	/**
	 * When the layer is not time dependent, the start time is negative infinity, so the point
	 * counts as started before any time shown.
	 */
	private float getStartTime(final XyDataPoint pt, final int startTimeAttributeIndex) {
		float startTime = Float.NEGATIVE_INFINITY;
		if (settings.isTimeDependent()) {
			// Converted through DoubleUtils, so a Float time column is read as well.
			startTime = (float) DoubleUtils.asDouble(pt.getAttribute(startTimeAttributeIndex));
		}
		return startTime;
	}

	/**
	 * The end time is positive infinity unless one of three cases applies: the end attribute
	 * without useDuration, start plus the duration attribute, or start plus a positive fixed
	 * duration when no duration attribute exists. For example, a start of 100 with a fixed
	 * duration of 5 gives 105, while a fixed duration of 0 leaves positive infinity.
	 */
	private float getEndTime(final XyDataPoint pt, final float startTime, final int endTimeAttributeIndex,
			final int durationAttributeIndex) {
		final boolean useDuration = settings.isUseDuration();
		final float fixedDuration = settings.getFixedDuration();
		float endTime = Float.POSITIVE_INFINITY;
		if (!useDuration && endTimeAttributeIndex >= 0) {
			endTime = (float) DoubleUtils.asDouble(pt.getAttribute(endTimeAttributeIndex));
		}
		if (useDuration && durationAttributeIndex >= 0) {
			endTime = startTime + (float) DoubleUtils.asDouble(pt.getAttribute(durationAttributeIndex));
		}
		if (useDuration && durationAttributeIndex < 0 && fixedDuration > 0) {
			endTime = startTime + fixedDuration;
		}
		return endTime;
	}

	/**
	 * Each part adds its prefix, then its value, then its postfix. Numeric values are formatted
	 * through DoubleUtils, and a null value adds only the prefix and postfix, so an empty parts
	 * list yields an empty label.
	 */
	private String getLabel(final XyDataPoint pt, final int[] labelAttributeIndices, final List<LabelPart> parts) {
		// The starting capacity of 20 characters per part is only a sizing estimate; the builder
		// grows as needed.
		final StringBuilder label = new StringBuilder(20 * labelAttributeIndices.length);
		for (int i = 0, n = labelAttributeIndices.length; i < n; i++) {
			final int index = labelAttributeIndices[i];
			final LabelPart part = parts.get(i);
			final Object o = pt.getAttribute(index);
			if (part.prefix != null) {
				label.append(part.prefix);
			}
			if (DoubleUtils.isDoubleCompatible(o)) {
				label.append(DoubleUtils.format(DoubleUtils.asDouble(o)));
			}
			else if (o != null) {
				label.append(o.toString());
			}
			if (part.postfix != null) {
				label.append(part.postfix);
			}
		}
		return label.toString();
	}

	/**
	 * Makes one XyLine per dataset point whose first coordinate can be reprojected, joining the
	 * coordinate pairs named in linesCoordinates. It reads coordInfos[0], so linesCoordinates must
	 * hold at least one entry.
	 */
	private StaticLinesCoordinatesCache buildStaticLinesCoordinatesCache(final CoordinateTransformation transform,
			final KnownCrs targetCrs) {
		final XyDataset ds = layer.getDataset();
		final CoordinateTransformation ct = transform == null ? null : transform.clone();
		final Coordinate coordinate = ct == null ? null : new Coordinate(0, 0);
		final int pointCount = ds.size();

		AbstractLayer.Extent e = layer.getUncheckedExtent();
		if (ct != null) {
			final Coordinate c1 = new Coordinate();
			final Coordinate c2 = new Coordinate();
			final Coordinate c3 = new Coordinate();
			final Coordinate c4 = new Coordinate();

			ct.reproject(e.minX, e.minY, c1);
			ct.reproject(e.maxX, e.minY, c2);
			ct.reproject(e.minX, e.maxY, c3);
			ct.reproject(e.maxX, e.maxY, c4);

			final float minX = (float) Math.min(Math.min(c1.x, c2.x), Math.min(c3.x, c4.x));
			final float maxX = (float) Math.max(Math.max(c1.x, c2.x), Math.max(c3.x, c4.x));
			final float minY = (float) Math.min(Math.min(c1.y, c2.y), Math.min(c3.y, c4.y));
			final float maxY = (float) Math.max(Math.max(c1.y, c2.y), Math.max(c3.y, c4.y));

			e = new AbstractLayer.Extent(minX, minY, maxX, maxY);
		}

		final StaticLinesCoordinatesCache cache = new StaticLinesCoordinatesCache(layer, pointCount, e, targetCrs);

		final XyCoordinateInfo coordInfos[] = settings.linesCoordinates.toArray(new XyCoordinateInfo[0]);
		final ColorProvider lineColorProvider = new ColorProvider(settings.linesColorGroup);
		final FloatProvider lineWidthProvider = new FloatProvider(settings.linesWidthGroup);
		final ColorProvider fillColorProvider = new ColorProvider(settings.linesFillColorGroup);
		final FloatProvider fillTransparencyProvider = new FloatProvider(settings.linesFillTransparencyGroup);

		final int startTimeAttributeIndex = settings.getAttributeIndex(settings.getStartTimeAttributeName());
		final int endTimeAttributeIndex = settings.getAttributeIndex(settings.getEndTimeAttributeName());
		final int durationAttributeIndex = settings.getAttributeIndex(settings.getDurationAttributeName());

		// One XyLine is reused for every point. Its coordinateValues holds an x,y pair for each
		// coordinate entry, so three entries give [x0, y0, x1, y1, x2, y2].
		final XyLine line = new XyLine();
		line.coordinateValues = new float[2 * coordInfos.length];
		int index = 0;
		for (final XyDataPoint pt : ds.allPoints(coordInfos[0])) {
			double x = pt.getX();
			double y = pt.getY();
			if (ct != null) {
				try {
					ct.reproject(x, y, coordinate);
					x = coordinate.x;
					y = coordinate.y;
				}
				catch (RuntimeException ex) {
					// A point whose first coordinate fails is skipped without advancing index, so
					// kept lines are numbered consecutively, unlike the static point cache.
					continue;
				}
			}
			line.coordinateValues[0] = (float) x;
			line.coordinateValues[1] = (float) y;

			for (int i = 1; i < coordInfos.length; i++) {
				// Each further coordinate pair is read for the same dataset index as the first,
				// using that entry's x and y attribute names.
				final XyDataPoint pt2 = ds.getPoint(pt.getIndex(), coordInfos[i].xAttributeName,
						coordInfos[i].yAttributeName);
				double x2 = pt2.getX();
				double y2 = pt2.getY();
				if (ct != null) {
					try {
						ct.reproject(x2, y2, coordinate);
						x2 = coordinate.x;
						y2 = coordinate.y;
					}
					catch (RuntimeException ex) {
						// This continue moves on to the next coordinate entry of the same line,
						// not to the next point.
						continue;
					}
				}
				line.coordinateValues[2 * i] = (float) x2;
				line.coordinateValues[2 * i + 1] = (float) y2;

				// These line properties are set inside the loop over the further coordinate
				// entries, once per entry, with the same values each time.
				if (cache.dataSettings.hasTime) {
					line.startTime = getStartTime(pt, startTimeAttributeIndex);
					line.endTime = getEndTime(pt, line.startTime, endTimeAttributeIndex, durationAttributeIndex);
				}
				if (cache.dataSettings.hasLineColor) {
					line.lineColor = lineColorProvider.getColor(pt);
				}
				if (cache.dataSettings.hasLineWidth) {
					line.lineWidth = lineWidthProvider.getFloat(pt);
				}
				if (cache.dataSettings.hasFillColor) {
					line.fillColor = ColorUtils.applyTransparency(fillColorProvider.getColor(pt),
							fillTransparencyProvider.getFloat(pt));
				}
			}
			// The extent is recalculated only after all coordinate pairs of the line are written.
			line.recalcExtent();
			cache.add(index, line);
			index++;
		}
		return cache;
	}

	/**
	 * Groups points by the group attribute with the same packed-key sort as buildTrajectoryCache.
	 * Each point becomes one state holding all of its coordinate pairs, its start time and its
	 * line styling, and each group becomes one trajectory line.
	 */
	private TrajectoryLinesCoordinatesCache buildTrajectoryLinesCoordinatesCache(final CoordinateTransformation transform,
			final KnownCrs targetCrs) {
		final XyDataset ds = layer.getDataset();
		final CoordinateTransformation ct = transform == null ? null : transform.clone();
		final Coordinate coordinate = ct == null ? null : new Coordinate(0, 0);

		AbstractLayer.Extent e = layer.getUncheckedExtent();
		if (ct != null) {
			final Coordinate c1 = new Coordinate();
			final Coordinate c2 = new Coordinate();
			final Coordinate c3 = new Coordinate();
			final Coordinate c4 = new Coordinate();

			ct.reproject(e.minX, e.minY, c1);
			ct.reproject(e.maxX, e.minY, c2);
			ct.reproject(e.minX, e.maxY, c3);
			ct.reproject(e.maxX, e.maxY, c4);

			final float minX = (float) Math.min(Math.min(c1.x, c2.x), Math.min(c3.x, c4.x));
			final float maxX = (float) Math.max(Math.max(c1.x, c2.x), Math.max(c3.x, c4.x));
			final float minY = (float) Math.min(Math.min(c1.y, c2.y), Math.min(c3.y, c4.y));
			final float maxY = (float) Math.max(Math.max(c1.y, c2.y), Math.max(c3.y, c4.y));

			e = new AbstractLayer.Extent(minX, minY, maxX, maxY);
		}

		final XyCoordinateInfo coordInfos[] = settings.linesCoordinates.toArray(new XyCoordinateInfo[0]);
		final TrajectoryLinesCoordinatesCache cache = new TrajectoryLinesCoordinatesCache(layer, ds.size(), e, targetCrs);

		final String groupAttributeName = settings.getGroupAttributeName();
		final int groupAttributeIndex = settings.getAttributeIndex(groupAttributeName);
		final boolean isSingleGroup = groupAttributeIndex == -1;
		final Enumerator<String> groups = new Enumerator<>();

		// Keys are built from the first coordinate entry's iteration order; the low half is used
		// as the point index for every coordinate entry.
		final long tempSorter[] = new long[ds.size()];

		int ptIndex = 0;
		for (final XyDataPoint pt : ds.allPoints(coordInfos[0])) {
			int groupIndex = 0;
			if (!isSingleGroup) {
				final String groupName = Objects.toString(pt.getAttribute(groupAttributeIndex), "");
				groupIndex = groups.get(groupName);
			}
			tempSorter[ptIndex] = encode(groupIndex, ptIndex);
			ptIndex++;
		}

		Arrays.sort(tempSorter);

		final ColorProvider linesColorProvider = new ColorProvider(settings.linesColorGroup);
		final FloatProvider linesWidthProvider = new FloatProvider(settings.linesWidthGroup);
		final ColorProvider linesFillColorProvider = new ColorProvider(settings.linesFillColorGroup);
		final FloatProvider linesFillTransparencyProvider = new FloatProvider(settings.linesFillTransparencyGroup);

		final int startTimeAttributeIndex = settings.getAttributeIndex(settings.getStartTimeAttributeName());
		final int endTimeAttributeIndex = settings.getAttributeIndex(settings.getEndTimeAttributeName());
		final int durationAttributeIndex = settings.getAttributeIndex(settings.getDurationAttributeName());

		final TrajectoryLine trajectoryLine = new TrajectoryLine();

		int lastGroupIndex = -1;
		int groupCount = 0;

		for (final long key : tempSorter) {
			final int groupIndex = getFirst(key);
			final int ptIndex1 = getSecond(key);

			// The bounding box is computed just before each trajectory line is added, once all of
			// its states are present; the line object is then cleared and reused for the next
			// group.
			if (groupIndex != lastGroupIndex && trajectoryLine.size() > 0) {
				trajectoryLine.calcBoundingBox();
				cache.add(groupCount, trajectoryLine);
				groupCount++;
				trajectoryLine.clear();
			}

			final TrajectoryLine.TrajectoryLineState state = new TrajectoryLine.TrajectoryLineState();
			// Each state gets a new array because the trajectory line keeps every state it is
			// given.
			state.xys = new float[coordInfos.length * 2];

			XyDataPoint pt = null;

			for (int i = 0; i < coordInfos.length; i++) {
				pt = ds.getPoint(ptIndex1, coordInfos[i].xAttributeName, coordInfos[i].yAttributeName);
				double x = pt.getX();
				double y = pt.getY();
				// No try here, so a reprojection failure ends the whole build, as in the
				// trajectory point path.
				if (ct != null) {
					ct.reproject(x, y, coordinate);
					x = coordinate.x;
					y = coordinate.y;
				}
				state.xys[i * 2] = (float) x;
				state.xys[i * 2 + 1] = (float) y;
			}
			// After the loop, pt is the point read with the last coordinate entry; its attributes
			// supply the time and the styling.
			state.time = getStartTime(pt, startTimeAttributeIndex);
			if (cache.dataSettings.hasLineColor) {
				state.lineColor = linesColorProvider.getColor(pt);
			}
			if (cache.dataSettings.hasLineWidth) {
				state.lineWidth = linesWidthProvider.getFloat(pt);
			}
			if (cache.dataSettings.hasFillColor) {
				state.fillColor = ColorUtils.applyTransparency(linesFillColorProvider.getColor(pt),
						linesFillTransparencyProvider.getFloat(pt));
			}

			trajectoryLine.addState(state);

			// This is overwritten for each state, so a finished trajectory line carries the end
			// time of its last point.
			trajectoryLine.endTime = getEndTime(pt, state.time, endTimeAttributeIndex, durationAttributeIndex);

			lastGroupIndex = groupIndex;
		}
		if (trajectoryLine.size() > 0) {
			trajectoryLine.calcBoundingBox();
			cache.add(groupCount, trajectoryLine);
		}
		return cache;
	}

	/**
	 * Returns a new array of the same length and order as chartColors, with every color given the
	 * same transparency.
	 */
	private static int[] getChartColorsWithTransparency(final int chartColors[], final float transparency) {
		final int colors[] = new int[chartColors.length];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = ColorUtils.applyTransparency(chartColors[i], transparency);
		}
		return colors;
	}

	/**
	 * Resolves a float property per point. ATTRIBUTE reads a numeric attribute directly, and
	 * MAPPING sends the attribute value through a numeric or discrete mapping. Every other case
	 * returns fixedFloat, which is 0 unless the type is FIXED; for example, ATTRIBUTE on a
	 * discrete attribute yields 0.
	 */
	private class FloatProvider {

		final PropertyType type;
		final NumericFloatMapping numericMapping;
		final DiscreteFloatMapping discreteMapping;
		final NumericXyAttribute numericAttribute;
		final DiscreteXyAttribute discreteAttribute;
		final float fixedFloat;

		FloatProvider(final FloatGroup floatGroup) {
			this.type = floatGroup.type;
			XyAttribute xyAttr = null;
			FloatMapping mapping = null;
			float fixed = 0;
			if (floatGroup.type == PropertyType.MAPPING) {
				mapping = floatGroup.getFloatMappingProvider()
						.getFloatMappingForAttribute(floatGroup.mappingAttributeName);
				xyAttr = layer.attributes().getAttributeByName(floatGroup.mappingAttributeName);
			}
			else if (floatGroup.type == PropertyType.ATTRIBUTE) {
				xyAttr = layer.attributes().getAttributeByName(floatGroup.attributeAttributeName);
			}
			else if (floatGroup.type == PropertyType.FIXED) {
				fixed = floatGroup.floatFixed;
			}

			this.fixedFloat = fixed;
			// At most one of each pair of fields is non-null, chosen by instanceof, and getFloat
			// tests the numeric one first.
			this.discreteMapping = mapping instanceof DiscreteFloatMapping ? (DiscreteFloatMapping) mapping : null;
			this.numericMapping = mapping instanceof NumericFloatMapping ? (NumericFloatMapping) mapping : null;
			this.numericAttribute = xyAttr instanceof NumericXyAttribute ? (NumericXyAttribute) xyAttr : null;
			this.discreteAttribute = xyAttr instanceof DiscreteXyAttribute ? (DiscreteXyAttribute) xyAttr : null;
		}

		float getFloat(final XyDataPoint pt) {
			if (type == PropertyType.ATTRIBUTE && numericAttribute != null) {
				return (float) numericAttribute.getValue(pt);
			}
			if (type == PropertyType.MAPPING) {
				if (numericMapping != null) {
					return numericMapping.getValue(numericAttribute.getValue(pt));
				}
				if (discreteMapping != null) {
					return discreteMapping.getValue(discreteAttribute.getValue(pt));
				}
			}
			return fixedFloat;
		}
	}

	/**
	 * Works like FloatProvider but yields an int color. In ATTRIBUTE mode, the numeric attribute
	 * value is cast straight to an int color, and fixedColor keeps its default constant unless the
	 * type is FIXED.
	 */
	private class ColorProvider {

		final PropertyType type;
		final NumericColorMapping numericMapping;
		final DiscreteColorMapping discreteMapping;
		final NumericXyAttribute numericAttribute;
		final DiscreteXyAttribute discreteAttribute;
		final int fixedColor;

		ColorProvider(final ColorGroup colorGroup) {
			this.type = colorGroup.type;
			XyAttribute xyAttr = null;
			ColorMapping mapping = null;
			int fixedColor = 0xFF000000;
			if (colorGroup.type == PropertyType.MAPPING) {
				mapping = colorGroup.getColorMappingProvider().getColorsForAttribute(colorGroup.mappingAttributeName);
				xyAttr = layer.attributes().getAttributeByName(colorGroup.mappingAttributeName);
			}
			else if (colorGroup.type == PropertyType.ATTRIBUTE) {
				xyAttr = layer.attributes().getAttributeByName(colorGroup.attributeAttributeName);
			}
			else if (colorGroup.type == PropertyType.FIXED) {
				fixedColor = colorGroup.colorFixed;
			}

			this.fixedColor = fixedColor;
			this.discreteMapping = mapping instanceof DiscreteColorMapping ? (DiscreteColorMapping) mapping : null;
			this.numericMapping = mapping instanceof NumericColorMapping ? (NumericColorMapping) mapping : null;
			this.numericAttribute = xyAttr instanceof NumericXyAttribute ? (NumericXyAttribute) xyAttr : null;
			this.discreteAttribute = xyAttr instanceof DiscreteXyAttribute ? (DiscreteXyAttribute) xyAttr : null;
		}

		public int getColor(final XyDataPoint pt) {
			if (type == PropertyType.ATTRIBUTE && numericAttribute != null) {
				return (int) numericAttribute.getValue(pt);
			}
			if (type == PropertyType.MAPPING) {
				if (numericMapping != null) {
					return numericMapping.getColor(numericAttribute.getValue(pt));
				}
				if (discreteMapping != null) {
					return discreteMapping.getColor(discreteAttribute.getValue(pt));
				}
			}
			return fixedColor;
		}
	}

	/**
	 * Resolves an option per point from a mapping or a fixed option. ATTRIBUTE is not handled, so
	 * any type other than MAPPING yields fixedOption, which is null unless the type is FIXED.
	 */
	private class OptionProvider<T> {

		final PropertyType type;
		final NumericOptionMapping<T> numericMapping;
		final DiscreteOptionMapping<T> discreteMapping;
		final NumericXyAttribute numericAttribute;
		final DiscreteXyAttribute discreteAttribute;
		final Option<T> fixedOption;

		OptionProvider(final OptionGroup<T> group) {
			this.type = group.type;
			XyAttribute xyAttr = null;
			OptionMapping<T> mapping = null;
			Option<T> fixedOption = null;
			if (group.type == PropertyType.MAPPING) {
				mapping = group.getOptionMappingProvider().getOptionMappingForAttribute(group.mappingAttributeName);
				xyAttr = layer.attributes().getAttributeByName(group.mappingAttributeName);
			}
			else if (group.type == PropertyType.FIXED) {
				fixedOption = group.optionFixed;
			}

			this.fixedOption = fixedOption;
			// Unchecked casts: the mapping's element type is taken to match the group's T.
			this.discreteMapping = mapping instanceof DiscreteOptionMapping
					? (DiscreteOptionMapping<T>) mapping : null;
			this.numericMapping = mapping instanceof NumericOptionMapping ? (NumericOptionMapping<T>) mapping
					: null;
			this.numericAttribute = xyAttr instanceof NumericXyAttribute ? (NumericXyAttribute) xyAttr : null;
			this.discreteAttribute = xyAttr instanceof DiscreteXyAttribute ? (DiscreteXyAttribute) xyAttr : null;
		}

		Option<T> getOption(final XyDataPoint pt) {
			if (type == PropertyType.MAPPING) {
				if (numericMapping != null) {
					return numericMapping.getValue(numericAttribute.getValue(pt));
				}
				if (discreteMapping != null) {
					return discreteMapping.getValue(discreteAttribute.getValue(pt));
				}
			}
			return fixedOption;
		}
	}

	/**
	 * Holds the selected attributes of a group, looked up by UUID and kept in the group's order;
	 * selected entries with no matching layer attribute are dropped.
	 */
	private class AttributesProvider {

		private final Attribute[] attributes;

		AttributesProvider(final AttributesGroup attributesGroup) {
			// Collectors.toMap throws IllegalStateException if two layer attributes share a UUID.
			final Map<String, Attribute> map = layer.attributes().getAttributes().stream()
					.collect(Collectors.toMap(a -> a.getUUID(), a -> a));
			this.attributes = attributesGroup.attributeSettings.stream().filter(a -> a.isSelected)
					.map(a -> map.get(a.uuid)).filter(a -> a != null).toArray(Attribute[]::new);
		}

		Attribute[] getAttributes() {
			return attributes;
		}

		/**
		 * Returns one value per selected attribute, in the same order as getAttributes. Every
		 * selected attribute must be a NumericXyAttribute, or the cast throws ClassCastException.
		 */
		double[] getValues(final XyDataPoint pt) {
			final int length = this.attributes.length;
			final double values[] = new double[length];
			for (int i = 0; i < length; i++) {
				values[i] = ((NumericXyAttribute) attributes[i]).getValue(pt);
			}
			return values;
		}
	}
}
