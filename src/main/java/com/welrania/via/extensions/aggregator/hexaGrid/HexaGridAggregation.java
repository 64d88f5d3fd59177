package com.welrania.via.extensions.aggregator.hexaGrid;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.data.GridAggregation;

import java.util.function.LongConsumer;

/**
 * Aggregates into pointy-top hexagons whose width (flat side to flat side) is the grid size. Cells
 * are addressed by axial coordinates (q, r): the center lies at x = size*(q + r/2),
 * y = 1.5*R*r with the corner radius R = size/sqrt(3).
 */
public class HexaGridAggregation extends GridAggregation {
	public static final String NAME = "Hexagon Grid";
	private static final double SQRT3 = Math.sqrt(3);

	public HexaGridAggregation(double gridSize) {
		super(gridSize);
	}

	@Override
	public String getName() {
		return NAME;
	}

	private static long key(long q, long r) {
		// q goes in the high 32 bits and r in the low 32. r is masked so a negative r leaves q
		// intact; q=1, r=-1 gives 0x00000001FFFFFFFF. Both must fit in an int.
		return (q << 32) | (r & 0xFFFFFFFFL);
	}

	@Override
	protected long getCellKey(double x, double y) {
		double size = getGridSize();
		double radius = size / SQRT3;
		// fractional axial coordinates, rounded through cube coordinates (q + r + s = 0)
		double rf = y / (1.5 * radius);
		double qf = x / size - rf / 2;
		double sf = -qf - rf;
		long q = Math.round(qf);
		long r = Math.round(rf);
		long s = Math.round(sf);
		double dq = Math.abs(q - qf);
		double dr = Math.abs(r - rf);
		double ds = Math.abs(s - sf);
		// Rounding each coordinate alone can break q + r + s = 0. The one with the largest
		// rounding error is recomputed from the other two.
		if (dq > dr && dq > ds) {
			q = -r - s;
		} else if (dr > ds) {
			r = -q - s;
		}
		return key(q, r);
	}

	@Override
	protected AggregationZone createZone(long key) {
		// The arithmetic shift restores a negative q, and the int cast sign-extends r.
		long q = key >> 32;
		long r = (int) key;
		double size = getGridSize();
		double radius = size / SQRT3;
		// With size 10, q=1 and r=2, the center is x = 20 and y = 30/sqrt(3), about 17.32.
		double cx = size * (q + r / 2.0);
		double cy = 1.5 * radius * r;
		double[] ring = new double[12];
		for (int k = 0; k < 6; k++) {
			// Corners sit at 30, 90, ... 330 degrees, so two corners lie straight above and below
			// the center.
			double angle = Math.toRadians(30 + 60 * k);
			ring[2 * k] = cx + radius * Math.cos(angle);
			ring[2 * k + 1] = cy + radius * Math.sin(angle);
		}
		// The id reads as q_r, for example 1_-2.
		return new AggregationZone(Id.create(q + "_" + r), cx, cy, new double[][] {ring});
	}

	@Override
	protected void forEachCellInExtent(double minX, double maxX, double minY, double maxY, LongConsumer consumer) {
		double size = getGridSize();
		double radius = size / SQRT3;
		// The row range is widened by one corner radius on each side. The check below drops rows
		// that do not reach the extent.
		long r0 = (long) Math.floor((minY - radius) / (1.5 * radius));
		long r1 = (long) Math.ceil((maxY + radius) / (1.5 * radius));
		for (long r = r0; r <= r1; r++) {
			double cy = 1.5 * radius * r;
			if (cy + radius < minY || cy - radius > maxY) {
				continue;
			}
			// Each row is shifted by r/2 cell widths, so the column range depends on the row.
			long q0 = (long) Math.floor((minX - size / 2) / size - r / 2.0);
			long q1 = (long) Math.ceil((maxX + size / 2) / size - r / 2.0);
			for (long q = q0; q <= q1; q++) {
				double cx = size * (q + r / 2.0);
				// The test uses half the width and the corner radius, so cells whose bounding box
				// touches the extent are included.
				if (cx + size / 2 < minX || cx - size / 2 > maxX) {
					continue;
				}
				consumer.accept(key(q, r));
			}
		}
	}

	/**
	 * Registered in the model so the hexagon grid can be chosen as zone style.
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
			return new HexaGridAggregation(gridSize);
		}
	}
}
