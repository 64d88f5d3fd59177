package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.ScalableByteBuffer;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.AbstractLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * This class uses two data structures to store the static XyPoints instead of
 * storing the points themselves.
 * 
 * In a ScalableByteBuffer, the data is stored by writing the fields
 * consecutively for each point. Which field is written depends on the point
 * data map, which is determined when creating this.
 * 
 * In an IntQuadTree, the data point is stored in leaves depending on the x and
 * y values. Adding a leaf requires the location of the data point in the byte
 * buffer, and the x and y values. To get the x and y values, the point is read
 * from the buffer.
 */
class StaticPointCache extends XyPointsCache
{
	// The location of the point data in the byteData buffer for each point
	// in the set. This is used for lookup from the quad-tree.
	private final long[] positions;

	// The quad-tree holds the actual points, but does not contain the point data,
	// just integer indices. The actual point data are read from the byteData
	// buffer.
	private final VisualIntQuadTree quadTree;

	// All point fields are stored in this buffer.
	private final ScalableByteBuffer byteData;

	/**
	 * Constructor
	 * 
	 * @param layer       The layer associated with this cache
	 * @param size        The number of points to hold in the cache
	 * @param e           The Extent of the set of points
	 * @param sourceCrs   The coordinate system of the source data
	 * @param targetCrs   The coordinate system to display in
	 */
	StaticPointCache(XyLayer layer, int size, AbstractLayer.Extent e, Preferences.KnownCrs sourceCrs,
			Preferences.KnownCrs targetCrs)
	{
		super(layer, sourceCrs, targetCrs);

		positions = new long[size];

		// Only allocate data up to a total of 64MB at first.
		long requiredRowSize = dataSettings.getRequiredBytesForOneRecord();
		// The initial capacity is the full record size times the point count, capped at 64 MB so
		// large sets start small; the buffer grows later. For example, 24-byte records and 10
		// million points would ask for 240,000,000 bytes and get 67,108,864. The long product is
		// cast to int only after the cap, so it cannot overflow.
		byteData = new ScalableByteBuffer((int) Math.min(requiredRowSize * size, 1024 * 1024 * 64));

		quadTree = new VisualIntQuadTree(e.minX, e.minY, e.maxX, e.maxY,
				new VisualIntQuadTree.ObjectAdaptor()
				{
					// One scratch point is reused for every coordinate lookup, so the quad-tree's
					// x and y queries allocate nothing.
					XyPoint ptData = new XyPoint(StaticPointCache.this.layer.getDisplaySettingsData(),
							StaticPointCache.this.layer.getDataset());
					// Starts at -1 so the first lookup of any valid index always loads from the
					// buffer.
					int currentlyLoadedPt = -1;

					@Override
					public double getX(int i)
					{
						loadPoint(i);
						return ptData.x;
					}

					@Override
					public double getY(int i)
					{
						loadPoint(i);
						return ptData.y;
					}

					private void loadPoint(int i)
					{
						// The quad-tree usually asks for x and then y of the same index; this
						// check reads the record only once for the pair.
						if (currentlyLoadedPt != i)
						{
							doLoad(positions[i], ptData);
							currentlyLoadedPt = i;
						}
					}
				});
	}

	/**
	 * Add a point with the given index to the cache
	 * 
	 * @param index The index
	 * @param ptData The point data to cache
	 */
	public void add(int index, XyPoint ptData)
	{
		// The record must be in the buffer and its position stored before put, because the
		// quad-tree reads x and y back through positions[index].
		long position = write(ptData);
		positions[index] = position;
		quadTree.put(index);
		// minTime and maxTime only widen here; adding points never shrinks the time range.
		if (ptData.startTime < minTime)
		{
			minTime = ptData.startTime;
		}
		if (Float.isFinite(ptData.endTime) && ptData.endTime > maxTime)
		{
			// First take the end time into account, unless it is open (as in the trajectory cache)
			maxTime = ptData.endTime;
		}
		// A start time later than the end time still raises maxTime, so maxTime covers the larger
		// of the two.
		if (ptData.startTime > maxTime)
		{
			// Then, take the start time into account in case
			// it is bigger than the end time
			maxTime = ptData.startTime;
		}
	}

	/**
	 * Loads the point with the given index to the given point cache
	 * 
	 * @param index The index
	 * @param ptData The cache to load the data to
	 */
	public void load(int index, XyPoint ptData)
	{
		// The index is set on the point itself, because the buffer record holds origIndex but not
		// the cache index.
		ptData.setIndex(index);
		long position = positions[index];
		doLoad(position, ptData);
	}

	/**
	 * Calls the consumer for each of the points in the given region.
	 * 
	 * @param minX The minimum x value of the region of interest
	 * @param minY The minimum y value of the region of interest
	 * @param maxX The maximum x value of the region of interest
	 * @param maxY The maximum y value of the region of interest
	 * @param thinner The thinner to thin the points or <code>null</code> if not
	 *     thinning points
	 * @param consumer The consumer to accept all points. Note: The same point
	 *     object will be given to each call, so the point should be processed
	 *     inside {@link Consumer#accept(Object)} or copied for further use.
	 */
	public void forEachInRegion(double minX, double minY, double maxX, double maxY,
			VisualIntQuadTree.Thinner thinner, Consumer<XyPoint> consumer) {
		// A single point object is filled and passed to the consumer for every hit, so a consumer
		// that keeps a reference sees it overwritten by the next point.
		XyPoint pt = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
		// Defaults are set once, before any load, because doLoad only overwrites the fields the
		// data settings store; fields that are not stored keep these defaults.
		dataSettings.setDefaults(pt, this);
		if (thinner == null) {
			quadTree.forEachInRegion(minX, minY, maxX, maxY, i ->
			{
				load(i, pt);
				consumer.accept(pt);
			});
		} else {
			quadTree.forEachInRegion(minX, minY, maxX, maxY, i ->
			{
				load(i, pt);
				consumer.accept(pt);
			}, thinner);

		}

	}

	/**
	 * Returns an iterable that returns all points in the cache.
	 * 
	 * Note: The same point object will be return for each call, so the point
	 * must be used before the next point is requested. If needed, the point must
	 * be copied and an unthinned set of points must be used.
	 *
	 * @return The iterable
	 */
	@Override
	public Iterable<XyPoint> points()
	{
		// Each call to iterator() creates fresh pt and nextPt objects, so separate iterations do
		// not share state.
		return () -> new Iterator<XyPoint>()
		{
			// Iterates over every slot of positions in index order, so all size slots are expected
			// to have been added.
			private final long[] positions = StaticPointCache.this.positions;
			private int nextIndex = 0;// the index of nextPt
			private XyPoint pt = new XyPoint(StaticPointCache.this.layer.getDisplaySettingsData(),
					StaticPointCache.this.layer.getDataset());
			private XyPoint nextPt = new XyPoint(StaticPointCache.this.layer.getDisplaySettingsData(),
					StaticPointCache.this.layer.getDataset());

			{
				findNext();
			}

			@Override
			public boolean hasNext()
			{
				return nextIndex >= 0;
			}

			@Override
			public XyPoint next()
			{
				// Swap pt and nextPt
				XyPoint tmp = pt;
				pt = nextPt;
				nextPt = tmp;
				findNext();
				return pt;
			}

			/**
			 * Reads the next point to the nextPt variable. If there is no next point,
			 * sets nextIndex to -1.
			 */
			private void findNext()
			{
				if (nextIndex < positions.length)
				{
					load(nextIndex, nextPt);
					++nextIndex;
				}
				else
				{
					nextIndex = -1;
				}
			}
		};
	}

    /**
     * Returns an iterable that returns all points in the cache with a start time
     * less than or equal to the given time and an end time greater than or equal
     * to the given time.
     *
     * Note: The same point object will be return for each call, so the point
     * must be used before the next point is requested. If needed, the point must
     * be copied and an unthinned set of points must be used.
     *
     * @param t The time
     * @return The iterable
     */
	@Override
	public Iterable<XyPoint> points(float t)
	{
		return () -> new Iterator<XyPoint>()
		{
			private final long[] positions = StaticPointCache.this.positions;
			// Starts at -1 because findNext scans from nextIndex + 1, so the first scan starts at
			// slot 0.
			private int nextIndex = -1;// the index of nextPt
			private XyPoint pt = new XyPoint(StaticPointCache.this.layer.getDisplaySettingsData(),
					StaticPointCache.this.layer.getDataset());
			private XyPoint nextPt = new XyPoint(StaticPointCache.this.layer.getDisplaySettingsData(),
					StaticPointCache.this.layer.getDataset());

			{
				findNext();
			}

			@Override
			public boolean hasNext()
			{
				return nextIndex >= 0;
			}

			@Override
			public XyPoint next()
			{
				// Swap pt and nextPt
				XyPoint tmp = pt;
				pt = nextPt;
				nextPt = tmp;
				findNext();
				return pt;
			}

			/**
			 * Reads the next point to the nextPt variable. If there is no next point,
			 * sets nextIndex to -1.
			 */
			private void findNext()
			{
				for (int i = nextIndex + 1; i < positions.length; ++i)
				{
					load(i, nextPt);
					// A point matches when t is inside the closed range startTime to endTime. The
					// display visitor uses a half-open range, excluding the end time.
					if (nextPt.startTime <= t && nextPt.endTime >= t)
					{
						nextIndex = i;
						return;
					}
				}
				nextIndex = -1;
			}
		};
	}

	/**
	 * Returns the point with the given index. The time is not taken into
	 * account.
	 * 
	 * @param i    The index of the point to return
	 * @param time The time for which we want the point
	 * @return The point with the given index
	 */
	@Override
	public XyPoint getPoint(int i, float time)
	{
		// Unlike getNearestPoint, this sets defaults before loading, so fields not stored in the
		// buffer hold default values.
		XyPoint pt = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
		dataSettings.setDefaults(pt, this);
		load(i, pt);
		return pt;
	}

	@Override
	public SymbolPainter getPainter(int painterIndex)
	{
		return painters.get(painterIndex);
	}

	@Override
	public ChartPainter getChartPainter(int chartPainterIndex)
	{
		return chartPainters.get(chartPainterIndex);
	}

	/**
	 * Looks for the nearest point to the given x- and y- values. The time is
	 * not taken into account.
	 * 
	 * @param x    The x value
	 * @param y    The y value
	 * @param time The time for which we want the point
	 * @return The nearest point
	 */
	@Override
	public XyPoint getNearestPoint(float x, float y, float time)
	{
		// The nearest search uses only the quad-tree's x and y; start and end times are ignored.
		int i = quadTree.getNearest(x, y);
		XyPoint pt = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
		load(i, pt);
		return pt;
	}

	/**
	 * Looks for the nearest points to the given x- and y- values. The time is
	 * not taken into account.
	 * 
	 * @param x    The x value
	 * @param y    The y value
	 * @param time The time for which we want the point
	 * @return A collection of all points in the cache that have the same nearest
	 *         distance to the given x and y value.
	 */
	@Override
	public Collection<XyPoint> getAllNearestPoints(float x, float y, float time)
	{
		IntSet set = quadTree.getAllNearest(x, y);
		List<XyPoint> points = new ArrayList<>(set.size());
		IntSet.IntIterator iter = set.iterator();
		while (iter.hasNext())
		{
			int index = iter.next();
			XyPoint pt = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
			load(index, pt);
			points.add(pt);
		}
		return points;
	}

	/**
	 * Writes the given point to the byte buffer.
	 * 
	 * @param ptData The ptData to write to the byte buffer
	 * @return the position in the byte buffer where the point was written
	 */
	private long write(XyPoint ptData)
	{
		// The buffer position is shared state; lock holds it from positioning through the last
		// put, so interleaved reads and writes cannot move it mid-record.
		byteData.lock();
		// Reserves room for one whole record so a record never spans a boundary of the growable
		// buffer.
		long position = byteData.getPositionForCapacity(dataSettings.getRequiredBytesForOneRecord());
		byteData.position(position);
		// The field order and presence here must exactly match doLoad. Any change to one must be
		// made to the other, or every field read after it shifts.
		byteData.putFloat(ptData.x);
		byteData.putFloat(ptData.y);
		// x, y and origIndex are always written; every other field depends on its dataSettings
		// flag.
		byteData.putInt(ptData.origIndex);
		if (dataSettings.hasPainter)
		{
			byteData.putInt(ptData.painterIndex);
		}
		if (dataSettings.hasSize)
		{
			byteData.putFloat(ptData.size);
		}
		if (dataSettings.hasAngle)
		{
			byteData.putFloat(ptData.angle);
		}
		if (dataSettings.hasColor)
		{
			byteData.putInt(ptData.color);
		}
		if (dataSettings.hasStartTime)
		{
			byteData.putFloat(ptData.startTime);
		}
		if (dataSettings.hasEndTime)
		{
			byteData.putFloat(ptData.endTime);
		}
		if (dataSettings.hasLabel)
		{
			byteData.putInt(ptData.labelIndex);
		}
		if (dataSettings.hasLabelColor)
		{
			byteData.putInt(ptData.labelColor);
		}
		if (dataSettings.hasLabelSize)
		{
			byteData.putFloat(ptData.labelSize);
		}
		if (dataSettings.hasLabelPosition)
		{
			// Label positions are stored by ordinal, so reordering the LabelPosition constants
			// changes how stored points are read back.
			byteData.putInt(ptData.labelPosition.ordinal());
		}
		if (dataSettings.hasChartPainter)
		{
			byteData.putInt(ptData.chartPainterIndex);
		}
		if (dataSettings.numChartValues > 0)
		{
			for (int i = 0 ; i < dataSettings.numChartValues ; ++i)
			{
				// Chart values are narrowed from double to float, so they lose precision once
				// cached.
				byteData.putFloat((float)ptData.chartValues[i]);
			}
		}
		if (dataSettings.numChartColors > 0)
		{
			for (int i = 0 ; i < dataSettings.numChartColors ; ++i)
			{
				byteData.putInt(ptData.chartColors[i]);
			}
		}
		if (dataSettings.hasChartSize)
		{
			byteData.putFloat(ptData.chartSize);
		}
		if (dataSettings.hasChartAngle)
		{
			byteData.putFloat(ptData.chartAngle);
		}
		if (dataSettings.hasChartBaselineColor)
		{
			byteData.putInt(ptData.chartBaselineColor);
		}

		byteData.unlock();
		return position;
	}

	/**
	 * Reads the point from the buffer to the ptData.
	 * 
	 * @param position The position in the buffer where the point data starts
	 * @param ptData   The point object to which to write
	 */
	private void doLoad(long position, XyPoint ptData)
	{
		byteData.lock();
		byteData.position(position);
		ptData.x = byteData.getFloat();
		ptData.y = byteData.getFloat();
		ptData.origIndex = byteData.getInt();
		if (dataSettings.hasPainter)
		{
			ptData.painterIndex = byteData.getInt();
			ptData.painter = painters.get(ptData.painterIndex);
		}
		if (dataSettings.hasSize)
		{
			ptData.size = byteData.getFloat();
		}
		if (dataSettings.hasAngle)
		{
			ptData.angle = byteData.getFloat();
		}
		if (dataSettings.hasColor)
		{
			ptData.color = byteData.getInt();
		}
		if (dataSettings.hasStartTime)
		{
			ptData.startTime = byteData.getFloat();
		}
		if (dataSettings.hasEndTime)
		{
			ptData.endTime = byteData.getFloat();
		}
		if (dataSettings.hasLabel)
		{
			ptData.labelIndex = byteData.getInt();
		}
		if (dataSettings.hasLabelColor)
		{
			ptData.labelColor = byteData.getInt();
		}
		if (dataSettings.hasLabelSize)
		{
			ptData.labelSize = byteData.getFloat();
		}
		if (dataSettings.hasLabelPosition)
		{
			// Turns the stored ordinal back into the enum; this mirrors the ordinal write.
			ptData.labelPosition = LabelPosition.values()[byteData.getInt()];
		}
		if (dataSettings.hasChartPainter)
		{
			ptData.chartPainterIndex = byteData.getInt();
			ptData.chartPainter = chartPainters.get(ptData.chartPainterIndex);
		}
		if (dataSettings.numChartValues > 0)
		{
			// A new array is allocated on every load, so arrays handed out earlier are not
			// overwritten when the scratch point is reused.
			ptData.chartValues = new double[dataSettings.numChartValues];
			for (int i = 0 ; i < dataSettings.numChartValues ; ++i)
			{
				ptData.chartValues[i] = byteData.getFloat();
			}
		}
		if (dataSettings.numChartColors > 0)
		{
			ptData.chartColors = new int[dataSettings.numChartColors];
			for (int i = 0 ; i < dataSettings.numChartColors ; ++i)
			{
				ptData.chartColors[i] = byteData.getInt();
			}
		}
		if (dataSettings.hasChartSize)
		{
			ptData.chartSize = byteData.getFloat();
		}
		if (dataSettings.hasChartAngle)
		{
			ptData.chartAngle = byteData.getFloat();
		}
		if (dataSettings.hasChartBaselineColor)
		{
			ptData.chartBaselineColor = byteData.getInt();
		}
		byteData.unlock();
	}

}
