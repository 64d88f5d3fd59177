/*
 * Stores whole trajectories, each a list of XyPoint records, as packed bytes in one growable
 * buffer, keeps each trajectory's byte offset in positions by its index, and registers that index
 * in an area quadtree whose adaptor decodes the bytes to get bounds and segment distances. add
 * writes and indexes a trajectory, and every read path (load, region queries, both point
 * iterators, nearest-point searches) decodes through doLoad, which must read fields in the same
 * order write stores them. getCurrentPoint turns a trajectory into the single point shown at a
 * given time, interpolating between the recorded points around it. The buffer is locked around
 * each write and each decode.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.ScalableByteBuffer;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.coords.CoordUtils;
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

import processing.core.PGraphics;

public class TrajectoryCache extends XyPointsCache {

	/**
	 * Byte offset in byteData of each trajectory's record, indexed by trajectory index; add fills
	 * it, and it must be set before that index is decoded.
	 */
	private final long[] positions;

	/**
	 * Counts add calls; both iterators scan indices from 0 to this count minus one, so they assume
	 * indices were added densely from zero.
	 */
	private int trajectoryCount;

	private final VisualIntAreaQuadTree quadTree;

	private final ScalableByteBuffer byteData;


	TrajectoryCache(final XyLayer layer, final int pointCount, final AbstractLayer.Extent e, final Preferences.KnownCrs sourceCrs, final Preferences.KnownCrs targetCrs) {
		super(layer, sourceCrs, targetCrs);
		this.positions = new long[pointCount];
		
		final long maxBytesPerPt = dataSettings.getRequiredBytesForOneRecord();
		final long packageSizeBytes = maxBytesPerPt + 4; //point count (int) + one record
		// The initial capacity allows one record plus its 4-byte count per index, capped at
		// 67108864 bytes; for 1000 indices with 40-byte records that is 44000 bytes, and the
		// buffer grows for longer trajectories.
		byteData = new ScalableByteBuffer((int) Math.min(packageSizeBytes * pointCount, 67108864L));
		quadTree = new VisualIntAreaQuadTree(e.minX, e.minY,e.maxX, e.maxY, new VisualIntAreaQuadTree.ObjectAdaptor() {
			// The adaptor keeps one decoded trajectory and the index it holds, so getBounds and
			// calcDistance on the same index decode the bytes only once.
			Trajectory trajectory = new Trajectory();
			int currentlyLoadedTrajectory = -1;

			@Override
			public VisualIntAreaQuadTree.Rect getBounds(int i) {
				loadTrajectory(i);
				trajectory.calcBoundingBox();
				return new VisualIntAreaQuadTree.Rect(trajectory.getMinX(), trajectory.getMinY(),
								trajectory.getMaxX(), trajectory.getMaxY());
			}

			@Override
			public double calcDistance(double x, double y, int i) {
				loadTrajectory(i);
				XyPoint prevPt = null;
				// The distance is the minimum over the segments between consecutive points; a
				// trajectory with fewer than two points has no segment and reports positive
				// infinity.
				double minDistance = Double.POSITIVE_INFINITY;
				for (XyPoint pt: trajectory.points()) {
					if (prevPt != null) {
						final double dist
						= CoordUtils.calcDistanceToLineSegment(x, y,
																prevPt.x, prevPt.y,
																pt.x, pt.y);
						if (dist<minDistance) {
							minDistance = dist;
						}
					}
					prevPt = pt;
				}
				return minDistance;
			}

			private void loadTrajectory(int i) {
				if (currentlyLoadedTrajectory != i) {
					trajectory.setIndex(i);
					doLoad(positions[i], trajectory);
					currentlyLoadedTrajectory = i;
				}
			}
		}, pointCount>1000000 ? 1000 : 500);
	}


	public void add(int index, Trajectory trajectory) {
		trajectoryCount++;
		// The position must be stored before quadTree.put, because the tree calls the adaptor's
		// getBounds, which decodes from positions[index].
		long position = write(trajectory);
		positions[index] = position;
		quadTree.put(index);

		// Widens the inherited time range: minTime comes from start times, and maxTime from finite
		// end times and from start times, so points with open end times still extend it.
		for (XyPoint pt : trajectory.points()) {
			if (pt.startTime<minTime) {
				minTime = pt.startTime;
			}
			if (Float.isFinite(pt.endTime) && pt.endTime>maxTime) {
				maxTime = pt.endTime;
			}
			if (pt.startTime>maxTime) {
				maxTime = pt.startTime;
			}
		}
	}


	public void load(int index, Trajectory trajectory) {
		trajectory.setIndex(index);
		doLoad(positions[index], trajectory);
	}


	/**
	 * The layout is a 4-byte point count, then per point x, y and origIndex, followed by the
	 * optional fields enabled in dataSettings in a fixed order; for 3 points of 20-byte records,
	 * reqSize is 4 + 60 = 64. Returns the record's start offset.
	 */
	private long write(final Trajectory trajectory) {
		final int reqSize = 4 + trajectory.size() * dataSettings.getRequiredBytesForOneRecord();
		byteData.lock();
		final long position = byteData.getPositionForCapacity(reqSize);
		try {
			byteData.position(position);
		} catch (IllegalArgumentException e) {
			System.err.println("position: " + position);
			e.printStackTrace();
		}

		byteData.putInt(trajectory.size());

		// Points are stored in start-time order, which getCurrentPoint and the active-window check
		// in points(time) rely on.
		trajectory.sortByStartTime();
		for (XyPoint ptData: trajectory.points()) {
			byteData.putFloat(ptData.x);
			byteData.putFloat(ptData.y);
			byteData.putInt(ptData.origIndex);
			if (dataSettings.hasPainter) {
				byteData.putInt(ptData.painterIndex);
			}
			if (dataSettings.hasSize) {
				byteData.putFloat(ptData.size);
			}
			if (dataSettings.hasAngle) {
				byteData.putFloat(ptData.angle);
			}
			if (dataSettings.hasColor) {
				byteData.putInt(ptData.color);
			}
			if (dataSettings.hasStartTime) {
				byteData.putFloat(ptData.startTime);
			}
			if (dataSettings.hasEndTime) {
				byteData.putFloat(ptData.endTime);
			}
			if (dataSettings.hasLabel) {
				byteData.putInt(ptData.labelIndex);
			}
			if (dataSettings.hasLabelColor) {
				byteData.putInt(ptData.labelColor);
			}
			if (dataSettings.hasLabelSize) {
				byteData.putFloat(ptData.labelSize);
			}
			if (dataSettings.hasLabelPosition) {
				byteData.putInt(ptData.labelPosition.ordinal());
			}
			if (dataSettings.hasChartPainter) {
				byteData.putInt(ptData.chartPainterIndex);
			}
			if (dataSettings.numChartValues>0) {
				for (int i=0;i<dataSettings.numChartValues;i++) {
					// Chart values are narrowed to float, so reloaded values carry only float
					// precision.
					byteData.putFloat((float) ptData.chartValues[i]);
				}
			}
			if (dataSettings.numChartColors>0) {
				for (int i=0;i<dataSettings.numChartColors;i++) {
					byteData.putInt(ptData.chartColors[i]);
				}
			}
			if (dataSettings.hasChartSize) {
				byteData.putFloat(ptData.chartSize);
			}
			if (dataSettings.hasChartAngle) {
				byteData.putFloat(ptData.chartAngle);
			}
			if (dataSettings.hasChartBaselineColor) {
				byteData.putInt(ptData.chartBaselineColor);
			}
		}

		byteData.unlock();
		return position;
	}


	void forEachInRegion(double minX, double minY, double maxX, double maxY,
			Consumer<Trajectory> consumer) {
		// One Trajectory is reused for every match, so the consumer must not keep it after accept
		// returns.
		Trajectory t = new Trajectory();
		quadTree.forEachInRegion(minX, minY, maxX, maxY, i -> {
			t.setIndex(i);
			doLoad(positions[i], t);
			for (XyPoint pt: t.points()) {
				dataSettings.setDefaults(pt, this);
			}
			consumer.accept(t);
		});
	}


	@Override
	public Iterable<XyPoint> points(float time) {
		return () -> new Iterator<XyPoint>() {
			// The count is captured when iteration starts, so trajectories added later are not
			// visited.
			private final int trajectoryCount = TrajectoryCache.this.trajectoryCount;
			private int nextIndex = -1;
			private Trajectory t = new Trajectory();
			// Two buffers: next swaps them, so findNext refills the other one while t still holds
			// the trajectory whose point is returned.
			private Trajectory nextT = new Trajectory();
			
			{
				findNext();
			}
			
			@Override
			public boolean hasNext() {
				return nextIndex>=0;
			}
			
			@Override
			public XyPoint next() {
				final Trajectory tmp = t;
				t = nextT;
				nextT = tmp;
				findNext();
				return getCurrentPoint(t, time);
			}
			
			// loads the next trajectory active at the given time into nextT
			private void findNext() {
				for (int i = nextIndex+1; i < trajectoryCount; i++) {
					load(i, nextT);
					float startTime = nextT.getPoint(0).startTime;
					float endTime = nextT.getPoint(nextT.size()-1).endTime;
					// An open end time falls back to the last point's start time, and to infinity
					// if that is not finite either; points starting at 2 and 10 with no end time
					// give the window [2, 10].
					if (Float.isInfinite(endTime) || Float.isNaN(endTime)) {
						endTime = nextT.getPoint(nextT.size()-1).startTime;
						if (Float.isInfinite(endTime) || Float.isNaN(endTime)) {
							endTime = Float.POSITIVE_INFINITY;
						}
					}
					if (startTime<=time && endTime>=time) {
						nextIndex = i;
						return;
					}
				}
				nextIndex = -1;
			}
		};
	}


	@Override
	public Iterable<XyPoint> points() {
		return () -> new Iterator<XyPoint>() {
			private final int trajectoryCount = TrajectoryCache.this.trajectoryCount;
			// findNext in the initializer loads index 0 and advances this to 1; -1 marks the end,
			// which hasNext detects with the test against zero.
			private int nextIndex = 0;
			private Trajectory t = new Trajectory();

			{
				findNext();
			}

			@Override
			public boolean hasNext() {
				return nextIndex>0;
			}

			@Override
			public XyPoint next() {
				final Trajectory tmp = t;
				// Yields each trajectory's first point, tagged with the trajectory index; doLoad
				// creates fresh point objects, so reloading t in findNext leaves pt intact.
				XyPoint pt = t.getPoint(0);
				pt.setIndex(t.index());
				findNext();
				return pt;
			}

			private void findNext() {
				if (nextIndex<trajectoryCount) {
					load(nextIndex, t);
					++nextIndex;
					return;
				}
				nextIndex = -1;
			}
		};
	}
	
	
	@Override
	public SymbolPainter getPainter(int painterIndex) {
		return painters.get(painterIndex);
	}

	@Override
	public ChartPainter getChartPainter(int painterIndex) {
		return chartPainters.get(painterIndex);
	}

	
	@Override
	public XyPoint getNearestPoint(float x, float y, float time) {
		// Candidates come from the quadtree at (x, y), and each is reduced to its point at time.
		// The strictly closest point wins, so ties keep the first one visited, and the result is
		// null when there are no candidates.
		IntSet candidates = quadTree.getCandidates(x, y);
		IntSet.IntIterator iter = candidates.iterator();
		FindNearestVisitor visitor = new FindNearestVisitor(x, y, time);
		while (iter.hasNext()) {
			int index = iter.next();
			visitor.visit(index);
		}
		return visitor.bestPoint;
	}


	@Override
	public Collection<XyPoint> getAllNearestPoints(float x, float y, float time) {
		IntSet candidates = quadTree.getCandidates(x, y);
		IntSet.IntIterator iter = candidates.iterator();
		FindAllNearestVisitor visitor = new FindAllNearestVisitor(x, y, time);
		while (iter.hasNext()) {
			int index = iter.next();
			visitor.visit(index);
		}
		return visitor.bestPoints;
	}


	@Override
	public XyPoint getPoint(final int index, final float time) {
		// A fresh Trajectory per call keeps the returned point from being shared with other
		// callers.
		final Trajectory t = new Trajectory();
		load(index, t);
		return getCurrentPoint(t, time);
	}
	
	
	private class FindNearestVisitor implements VisualIntAreaQuadTree.Visitor {
		private final float x;
		private final float y;
		private final float time;
		/**
		 * t is reused across visits, which works because each load creates new XyPoint objects and
		 * bestPoint keeps its own reference.
		 */
		private final Trajectory t = new Trajectory();
		private double bestDistance = Double.POSITIVE_INFINITY;
		private XyPoint bestPoint = null;

		FindNearestVisitor(final float x, final float y, final float time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}

		@Override
		public void visit(int i) {
			t.setIndex(i);
			doLoad(positions[i], t);
			XyPoint pt = getCurrentPoint(t, time);
			double dist = CoordUtils.calcDistance(x, y, pt.x, pt.y);
			if (dist<bestDistance) {
				bestDistance = dist;
				bestPoint = pt;
			}
		}
	}


	/**
	 * Collects every point tied at the smallest distance seen, and a strictly closer point clears
	 * the list; for distances 5, 3, 3, 4 the result holds the two points at 3.
	 */
	private class FindAllNearestVisitor implements VisualIntAreaQuadTree.Visitor {
		private final float x;
		private final float y;
		private final float time;
		private final Trajectory t = new Trajectory();
		private double bestDistance = Double.POSITIVE_INFINITY;
		private List<XyPoint> bestPoints = new ArrayList<>();

		FindAllNearestVisitor(final float x, final float y, final float time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}

		@Override
		public void visit(int i) {
			t.setIndex(i);
			doLoad(positions[i], t);
			XyPoint pt = getCurrentPoint(t, time);
			double dist = CoordUtils.calcDistance(x, y, pt.x, pt.y);
			if (dist<bestDistance) {
				bestPoints.clear();
				bestDistance = dist;
			}
			if (dist>bestDistance) {
				//we continue
			} else {
				bestPoints.add(pt);
			}
		}
	}


	/**
	 * Reads fields in exactly the order write stored them. Each point starts from defaults, so
	 * fields that were not stored keep their default values. Painter objects are resolved from
	 * their stored indices, and labelPosition from its enum ordinal.
	 */
	private void doLoad(long position, Trajectory trajectory) {
		trajectory.clear();
		byteData.lock();
		byteData.position(position);
		int pointCount = byteData.getInt();
		for (int i = 0; i < pointCount; i++) {
			XyPoint ptData = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
			dataSettings.setDefaults(ptData, this);

			trajectory.addPoint(ptData);
			ptData.x = byteData.getFloat();
			ptData.y = byteData.getFloat();
			ptData.origIndex = byteData.getInt();
			if (dataSettings.hasPainter) {
				ptData.painterIndex = byteData.getInt();
				ptData.painter = painters.get(ptData.painterIndex);
			}
			if (dataSettings.hasSize) {
				ptData.size = byteData.getFloat();
			}
			if (dataSettings.hasAngle) {
				ptData.angle = byteData.getFloat();
			}
			if (dataSettings.hasColor) {
				ptData.color = byteData.getInt();
			}
			if (dataSettings.hasStartTime) {
				ptData.startTime = byteData.getFloat();
			}
			if (dataSettings.hasEndTime) {
				ptData.endTime = byteData.getFloat();
			}
			if (dataSettings.hasLabel) {
				ptData.labelIndex = byteData.getInt();
			}
			if (dataSettings.hasLabelColor) {
				ptData.labelColor = byteData.getInt();
			}
			if (dataSettings.hasLabelSize) {
				ptData.labelSize = byteData.getFloat();
			}
			if (dataSettings.hasLabelPosition) {
				ptData.labelPosition = LabelPosition.values()[byteData.getInt()];
			}
			if (dataSettings.hasChartPainter) {
				ptData.chartPainterIndex = byteData.getInt();
				ptData.chartPainter = chartPainters.get(ptData.chartPainterIndex);
			}
			if (dataSettings.numChartValues>0) {
				ptData.chartValues = new double[dataSettings.numChartValues];
				for (int j=0;j<dataSettings.numChartValues;j++) {
					ptData.chartValues[j] = byteData.getFloat();
				}
			}
			if (dataSettings.numChartColors>0) {
				ptData.chartColors = new int[dataSettings.numChartColors];
				for (int j=0;j<dataSettings.numChartColors;j++) {
					ptData.chartColors[j] = byteData.getInt();
				}
			}
			if (dataSettings.hasChartSize) {
				ptData.chartSize = byteData.getFloat();
			}
			if (dataSettings.hasChartAngle) {
				ptData.chartAngle = byteData.getFloat();
			}
			if (dataSettings.hasChartBaselineColor) {
				ptData.chartBaselineColor = byteData.getInt();
			}
		}

		byteData.unlock();
	}


	/**
	 * Scans the start-time-sorted points for the last one starting at or before time and the first
	 * one starting after it. Before all points it returns the first, after all points the last,
	 * and for an empty trajectory null.
	 */
	public XyPoint getCurrentPoint(final Trajectory t, final float time) {
		XyPoint ptBefore = null;
		XyPoint ptAfter = null;
		for (XyPoint pt : t.points()) {
			if (pt.startTime<=time) {
				ptBefore = pt;
			} else {
				ptAfter = pt;
				break;
			}
		}
		
		if (ptBefore!=null && ptAfter==null) {
			ptBefore.setIndex(t.index());
			return ptBefore;
		}
		
		if (ptBefore==null && ptAfter!=null) {
			ptAfter.setIndex(t.index());
			return ptAfter;
		}
		
		if (ptBefore!=null) {
			// amount lies in [0, 1) because ptAfter starts after time and ptBefore at or before
			// it; starts 10 and 20 with x 0 and 100 at time 15 give amount 0.5 and x 50.
			final double amount = (time-ptBefore.startTime)/(ptAfter.startTime-ptBefore.startTime);
			XyPoint pt = new XyPoint(layer.getDisplaySettingsData(), layer.getDataset());
			pt.x = dataSettings.interpolateLocation ? interpolate(ptBefore.x, ptAfter.x, amount) : ptBefore.x;
			pt.y = dataSettings.interpolateLocation ? interpolate(ptBefore.y, ptAfter.y, amount) : ptBefore.y;
			pt.origIndex = ptBefore.origIndex;
			pt.painterIndex = ptBefore.painterIndex;
			pt.painter = ptBefore.painter;
			pt.chartPainterIndex = ptBefore.chartPainterIndex;
			pt.chartPainter = ptBefore.chartPainter;
			pt.startTime = ptBefore.startTime;
			// The interpolated point lasts until the next recorded point starts.
			pt.endTime = ptAfter.startTime;
			pt.size = dataSettings.interpolateSize ? interpolate(ptBefore.size, ptAfter.size, amount) : ptBefore.size;
			pt.color = dataSettings.interpolateColor || dataSettings.interpolateTransparency ? PGraphics.lerpColor(ptBefore.color, ptAfter.color, (float) amount, PGraphics.RGB) : ptBefore.color;
			pt.angle = dataSettings.interpolateAngle ? interpolate(ptBefore.angle, ptAfter.angle, amount) : ptBefore.angle;
			pt.labelIndex = ptBefore.labelIndex;
			pt.labelSize = dataSettings.interpolateLabelSize ? interpolate(ptBefore.labelSize, ptAfter.labelSize, amount) : ptBefore.labelSize;
			pt.labelColor = dataSettings.interpolateLabelColor || dataSettings.interpolateLabelTransparency ? PGraphics.lerpColor(ptBefore.labelColor, ptAfter.labelColor, (float) amount, PGraphics.RGB) : ptBefore.labelColor;
			// A label position cannot be blended, so it switches to the later point's position
			// halfway between the two.
			pt.labelPosition = amount<0.5 ? ptBefore.labelPosition : ptAfter.labelPosition;
			pt.chartSize = dataSettings.interpolateChartSize ? interpolate(ptBefore.chartSize, ptAfter.chartSize, amount) : ptBefore.chartSize;
			pt.chartColors = new int[ptBefore.chartColors.length];
			if (dataSettings.interpolateChartColor || dataSettings.interpolateChartTransparency) {
				for (int i=0;i<pt.chartColors.length;i++) {
					pt.chartColors[i] = PGraphics.lerpColor(ptBefore.chartColors[i], ptAfter.chartColors[i], (float) amount, PGraphics.RGB);
				}
			} else {
				// Without colour interpolation the point shares ptBefore's array instead of a
				// copy.
				pt.chartColors = ptBefore.chartColors;
			}
			pt.chartValues = new double[ptBefore.chartValues.length];
			if (dataSettings.interpolateChartValues) {
				for (int i=0;i<pt.chartValues.length;i++) {
					pt.chartValues[i] = interpolate((float) ptBefore.chartValues[i], (float) ptAfter.chartValues[i], amount);
				}
			} else {
				pt.chartValues = ptBefore.chartValues;
			}
			pt.chartAngle = dataSettings.interpolateChartAngle ? interpolate(ptBefore.chartAngle, ptAfter.chartAngle, amount) : ptBefore.chartAngle;
			pt.chartBaselineColor = dataSettings.interpolateChartBaselineColor || dataSettings.interpolateChartTransparency ? PGraphics.lerpColor(ptBefore.chartBaselineColor, ptAfter.chartBaselineColor, (float) amount, PGraphics.RGB) : ptBefore.chartBaselineColor;
			pt.setIndex(t.index());
			return pt;
		}
		
		return null;
	}

	/**
	 * Linear blend; from 10 to 20 at amount 0.25 gives 12.5.
	 */
	private static float interpolate(final float fromValue, final float toValue, final double amount) {
		return fromValue+(float) (amount*(toValue-fromValue));
	}
}
