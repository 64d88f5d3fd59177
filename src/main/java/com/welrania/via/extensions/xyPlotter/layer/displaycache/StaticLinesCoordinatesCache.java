/*
 * Stores lines as fixed-layout records in a byte buffer and indexes them in an area quadtree. add
 * writes a record, keeps its offset under the caller's index, then puts the index in the quadtree.
 * The quadtree's adaptor reads records back through load for bounds and distances. forEachInRegion
 * hands each hit to a consumer, reusing one XyLine.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.ScalableByteBuffer;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.layers.AbstractLayer;

import java.util.function.Consumer;

public class StaticLinesCoordinatesCache extends XyLinesCache {

	/**
	 * Record offset per line index; indices must stay below the constructor's count.
	 */
	private final long[] positions;
	private final VisualIntAreaQuadTree quadTree;

	private final ScalableByteBuffer byteData;

	StaticLinesCoordinatesCache(XyLayer layer, int pointCount, AbstractLayer.Extent e, Preferences.KnownCrs targetCrs) {
		super(layer);
		this.positions = new long[pointCount];
		long requiredRowSize = this.dataSettings.getRequiredBytesForOneRecord();
		// Initial capacity is record size times count, capped at 64 MiB so the int cast cannot
		// overflow.
		byteData = new ScalableByteBuffer((int) Math.min(requiredRowSize * pointCount, 67108864L));

		quadTree = new VisualIntAreaQuadTree(e.minX, e.minY, e.maxX, e.maxY, new VisualIntAreaQuadTree.ObjectAdaptor() {

			// The reused line and its index (-1 for none) let getBounds and calcDistance on one
			// index read the buffer once.
			XyLine line = new XyLine();

			int currentlyLoadedLine = -1;

			@Override
			public VisualIntAreaQuadTree.Rect getBounds(int i) {
				loadLine(i);
				return new VisualIntAreaQuadTree.Rect(line.minX, line.minY, line.maxX, line.maxY);
			}

			@Override
			public double calcDistance(double x, double y, int index) {
				loadLine(index);
				// Minimum distance over the polyline's segments; the first vertex is paired with a
				// NaN previous point, and no coordinates give positive infinity.
				double minDistance = Double.POSITIVE_INFINITY;
				double prevX = Double.NaN;
				double prevY = Double.NaN;
				for (int pos = 0; pos < line.coordinateValues.length; pos += 2) {
					double xx = line.coordinateValues[pos];
					double yy = line.coordinateValues[pos + 1];
					double dist = CoordUtils.calcDistanceToLineSegment(x, y, prevX, prevY, xx, yy);
					if (dist < minDistance) minDistance = dist;
					prevX = xx;
					prevY = yy;
				}
				return minDistance;
			}

			private void loadLine(int index) {
				if (currentlyLoadedLine != index) {
					load(index, line);
					currentlyLoadedLine = index;
				}
			}
		}, 100);
	}

	//<editor-fold desc="Methods: add(...), write(...), load(...)">
	public void add(int index, XyLine line) {
		long position = write(line);
		// The offset is stored before put, since the adaptor loads records through positions.
		positions[index] = position;
		quadTree.put(index);
	}

	private long write(XyLine line) {

		// Layout is four bound floats, then times if hasTime, then coordinates, then line color,
		// width and fill color if enabled; loadLine must read the same order.
		int reqSize = this.dataSettings.getRequiredBytesForOneRecord();
		byteData.lock();
		long position = byteData.getPositionForCapacity(reqSize);
		byteData.position(position);

		byteData.putFloat(line.minX);
		byteData.putFloat(line.minY);
		byteData.putFloat(line.maxX);
		byteData.putFloat(line.maxY);

		if(this.dataSettings.hasTime) {
			byteData.putFloat(line.startTime);
			byteData.putFloat(line.endTime);
		}

		for(float v: line.coordinateValues) {
			byteData.putFloat(v);
		}

		if(this.dataSettings.hasLineColor) {
			byteData.putInt(line.lineColor);
		}
		if(this.dataSettings.hasLineWidth) {
			byteData.putFloat(line.lineWidth);
		}
		if(this.dataSettings.hasFillColor) {
			byteData.putInt(line.fillColor);
		}

		byteData.unlock();

		return position;
	}

	public void load(int index, XyLine line) {
		long position = positions[index];
		loadLine(position, line);
	}

	private void loadLine(long position, XyLine line) {
		byteData.lock();
		byteData.position(position);

		line.minX = byteData.getFloat();
		line.minY = byteData.getFloat();
		line.maxX = byteData.getFloat();
		line.maxY = byteData.getFloat();

		if(this.dataSettings.hasTime) {
			line.startTime = byteData.getFloat();
			line.endTime = byteData.getFloat();
		}

		// Exactly getPointCount() pairs are read, so records line up only if every added line had
		// that many points.
		int arrayLength = this.dataSettings.getPointCount() * 2;
		if(line.coordinateValues == null || line.coordinateValues.length != arrayLength) {
			line.coordinateValues = new float[arrayLength];
		}

		for(int i = 0; i < this.dataSettings.getPointCount(); i++) {
			line.coordinateValues[i * 2] = byteData.getFloat();
			line.coordinateValues[i * 2 + 1] = byteData.getFloat();
		}

		if(this.dataSettings.hasLineColor) {
			line.lineColor = byteData.getInt();
		}
		if(this.dataSettings.hasLineWidth) {
			line.lineWidth = byteData.getFloat();
		}
		if(this.dataSettings.hasFillColor) {
			line.fillColor = byteData.getInt();
		}
		byteData.unlock();
	}
	//</editor-fold>

	public void forEachInRegion(double minX, double minY, double maxX, double maxY, Consumer<XyLine> consumer) {
		// Fields absent from the record keep the defaults set here. The same object is refilled
		// for each hit, so consumers must copy what they keep.
		XyLine line = new XyLine();
		dataSettings.setDefaults(line);
		quadTree.forEachInRegion(minX, minY, maxX, maxY, new VisualIntAreaQuadTree.Visitor() {
			@Override
			public void visit(int index) {
				load(index, line);
				consumer.accept(line);
			}
		});
	}


}
