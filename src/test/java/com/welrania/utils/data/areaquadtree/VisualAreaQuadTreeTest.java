/*
 * Fills a VisualAreaQuadTree over 0..100 with line segments, then checks nearest-segment searches,
 * candidate lookups by position and region queries against a brute-force scan of the same list.
 * The adaptor gives the tree each segment's bounding box and its distance to a point. The helper
 * fills the caller's list in insertion order, so the tests can refer to the long segments by
 * index.
 */
package com.welrania.utils.data.areaquadtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welrania.utils.data.coords.CoordUtils;

public class VisualAreaQuadTreeTest {

	/** line segments x1, y1, x2, y2 */
	private static final VisualAreaQuadTree.ObjectAdaptor<double[]> SEGMENTS = new VisualAreaQuadTree.ObjectAdaptor<double[]>() {
		@Override
		public VisualAreaQuadTree.Rect getBounds(double[] s) {
			// Min and max are taken on each axis because a segment may run in either direction.
			return new VisualAreaQuadTree.Rect(Math.min(s[0], s[2]), Math.min(s[1], s[3]), Math.max(s[0], s[2]), Math.max(s[1], s[3]));
		}

		@Override
		public double calcDistance(double x, double y, double[] s) {
			return CoordUtils.calcDistanceToLineSegment(x, y, s[0], s[1], s[2], s[3]);
		}
	};

	/** short horizontal segments on a grid, a few long ones across, 2 per quadrant before a split */
	private static VisualAreaQuadTree<double[]> tree(List<double[]> segments) {
		VisualAreaQuadTree<double[]> tree = new VisualAreaQuadTree<>(0, 0, 100, 100, SEGMENTS, 2);
		// Ten columns by ten rows give 100 short segments at indices 0 to 99, so the three long
		// ones that follow are 100, 101 and 102.
		for (int x = 0; x < 100; x += 10) {
			for (int y = 5; y < 100; y += 10) {
				segments.add(new double[] { x + 1, y, x + 4, y });
			}
		}
		segments.add(new double[] { 0, 0, 100, 100 });
		segments.add(new double[] { 50, 0, 50, 100 });
		segments.add(new double[] { 120, 10, 130, 10 }); // outside the bounds
		for (double[] s : segments) {
			tree.put(s);
		}
		return tree;
	}

	@Test
	void nearestAndCandidates() {
		// An empty tree returns null.
		assertNull(new VisualAreaQuadTree<>(0, 0, 1, 1, SEGMENTS, 2).getNearest(0, 0));
		List<double[]> segments = new ArrayList<>();
		VisualAreaQuadTree<double[]> tree = tree(segments);

		double[] nearest = tree.getNearest(73, 26);
		// 73/26 lies 1 unit above the segment from 71 to 74 at y 25, nearer than any other
		// segment.
		assertEquals(71, nearest[0]);
		assertEquals(25, nearest[1]);
		// the diagonal passes through 30/30; the vertical line at 50 is nearest to 49/80
		assertSame(segments.get(100), tree.getNearest(31, 29.5));
		assertSame(segments.get(101), tree.getNearest(49, 80));
		// Segment 102 lies outside the tree's bounds but is still stored, and 140/10 is 10 units
		// from its end at 130/10.
		assertSame(segments.get(102), tree.getNearest(140, 10));

		// every segment whose bounds hold the position is a candidate, also on quadrant borders
		for (double[] p : new double[][] { { 50, 50 }, { 50, 25 }, { 72, 15 }, { 125, 10 } }) {
			// Arrays compare by identity, so contains finds only the very segment objects that
			// were put.
			List<double[]> candidates = new ArrayList<>(tree.getCandidates(p[0], p[1]));
			for (double[] s : segments) {
				if (SEGMENTS.getBounds(s).contains(p[0], p[1])) {
					assertTrue(candidates.contains(s));
				}
			}
		}

		// remove reports true only the first time, and the second call finds nothing.
		assertTrue(tree.remove(nearest));
		assertFalse(tree.remove(nearest));
		// With 71..74 at y 25 gone, 76/25 is 5 units from 81..84 at y 25, while the segments at y
		// 15 and y 35 are farther away, at about 10.2 units.
		assertEquals(81, tree.getNearest(76, 25)[0]);
	}

	@Test
	void regionQueries() {
		List<double[]> segments = new ArrayList<>();
		VisualAreaQuadTree<double[]> tree = tree(segments);
		Set<double[]> strict = new HashSet<>();
		// With the flag true, only segments whose bounds intersect the region are passed on, and
		// the set below is the brute-force answer.
		tree.forEachInRegion(60, 60, 78, 78, strict::add, true);
		Set<double[]> expected = new HashSet<>();
		VisualAreaQuadTree.Rect region = new VisualAreaQuadTree.Rect(60, 60, 78, 78);
		for (double[] s : segments) {
			if (SEGMENTS.getBounds(s).intersects(region)) {
				expected.add(s);
			}
		}
		assertEquals(expected, strict);
		assertEquals(2 * 2 + 1, strict.size()); // 4 short segments and the diagonal

		Set<double[]> loose = new HashSet<>();
		// Without the flag, extra segments may be passed on, so only a superset of the strict
		// answer and a count below the total are checked.
		tree.forEachInRegion(60, 60, 78, 78, loose::add);
		assertTrue(loose.containsAll(strict));
		assertTrue(loose.size() < segments.size());
	}

}
