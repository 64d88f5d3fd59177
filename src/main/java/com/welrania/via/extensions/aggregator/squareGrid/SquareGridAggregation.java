/*
 * Maps coordinates to square cells and back. A cell's column i and row j are packed into one long
 * key. From that key the zone (its square ring and center) is rebuilt when needed. Region queries
 * enumerate every key covering an extent. The grid size comes from the base class, and the Factory
 * passes it through unchanged.
 */
package com.welrania.via.extensions.aggregator.squareGrid;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.data.GridAggregation;

import java.util.function.LongConsumer;

/**
 * Aggregates into axis-parallel squares of gridSize; square (i, j) covers [i*size, (i+1)*size) in
 * x and [j*size, (j+1)*size) in y.
 */
public class SquareGridAggregation extends GridAggregation {
	public static final String NAME = "Square Grid";

	public SquareGridAggregation(double gridSize) {
		super(gridSize);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * i fills the high 32 bits and j the low 32. j is masked so a negative j does not overwrite i
	 * with its sign bits. For example, i=1 and j=-1 give 0x1FFFFFFFF. Only indices within int
	 * range survive the round trip.
	 */
	private static long key(long i, long j) {
		return (i << 32) | (j & 0xFFFFFFFFL);
	}

	@Override
	protected long getCellKey(double x, double y) {
		double size = getGridSize();
		// Math.floor rather than a plain cast, so negative coordinates fall into the cell below.
		// With size 10, x=-0.5 gives i=-1, not 0.
		return key((long) Math.floor(x / size), (long) Math.floor(y / size));
	}

	@Override
	protected AggregationZone createZone(long key) {
		// The arithmetic shift restores a signed i, and the int cast reads the low 32 bits as a
		// signed j. The key 0x1FFFFFFFF thus yields i=1, j=-1 again.
		long i = key >> 32;
		long j = (int) key;
		double size = getGridSize();
		double x0 = i * size;
		double y0 = j * size;
		// The four corners as x,y pairs, starting at (x0, y0). The center is half a size in from
		// that corner on both axes.
		double[] ring = {x0, y0, x0 + size, y0, x0 + size, y0 + size, x0, y0 + size};
		return new AggregationZone(Id.create(i + "_" + j), x0 + size / 2, y0 + size / 2, new double[][] {ring});
	}

	@Override
	protected void forEachCellInExtent(double minX, double maxX, double minY, double maxY, LongConsumer consumer) {
		double size = getGridSize();
		long i0 = (long) Math.floor(minX / size);
		long i1 = (long) Math.floor(maxX / size);
		long j0 = (long) Math.floor(minY / size);
		long j1 = (long) Math.floor(maxY / size);
		// Both bounds are inclusive, so an extent ending exactly on a grid line also yields the
		// cell beyond it. The number of keys is the product of the two index ranges.
		for (long i = i0; i <= i1; i++) {
			for (long j = j0; j <= j1; j++) {
				consumer.accept(key(i, j));
			}
		}
	}

	/**
	 * Registered in the model so the square grid can be chosen as zone style.
	 */
	public static class Factory implements AggregationFactory {
		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public boolean isGridBased() {
			return true;
		}

		@Override
		public Aggregation createAggregation(double gridSize) {
			return new SquareGridAggregation(gridSize);
		}
	}
}
