/*
 * Fills VisualQuadTree point trees with a 21 by 21 grid and checks region queries, a thinner that
 * skips objects, nearest and within-distance searches, and removal, also of an object whose
 * coordinates changed after it was put. A third test covers VisualIntQuadTree, which stores int
 * ids and reads positions from an array, and QuadTree, which stores values at given coordinates.
 */
package com.welrania.utils.data.quadtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welrania.utils.collections.IntSet;

public class VisualQuadTreeTest {

	/**
	 * The adaptor reads the position straight from the array, so changing a stored array changes
	 * the position the tree is told.
	 */
	private static final VisualQuadTree.ObjectAdaptor<double[]> ADAPTOR = new VisualQuadTree.ObjectAdaptor<double[]>() {
		@Override
		public double getX(double[] p) {
			return p[0];
		}

		@Override
		public double getY(double[] p) {
			return p[1];
		}
	};

	/** 21 x 21 points on a grid of 5, enough for the leaves to be split several times */
	private static List<double[]> grid(VisualQuadTree<double[]> tree) {
		List<double[]> points = new ArrayList<>();
		// Steps of 5 from 0 to 100 inclusive give 21 values per axis, 441 points.
		for (int x = 0; x <= 100; x += 5) {
			for (int y = 0; y <= 100; y += 5) {
				double[] p = { x, y };
				points.add(p);
				tree.put(p);
			}
		}
		return points;
	}

	@Test
	void regionQueries() {
		VisualQuadTree<double[]> tree = new VisualQuadTree<>(0, 0, 100, 100, ADAPTOR);
		List<double[]> points = grid(tree);
		double[] outside = { 150, 150 };
		// The point outside the bounds is still stored, and the region query around it below finds
		// it alone.
		tree.put(outside);

		Set<double[]> strict = new HashSet<>();
		tree.forEachInRegion(12, 12, 30, 20, strict::add, true);
		// The strict region holds x 15, 20, 25 and 30 and y 15 and 20, 4 by 2 grid points.
		assertEquals(4 * 2, strict.size()); // x 15..30, y 15..20
		for (double[] p : strict) {
			assertTrue(p[0] >= 12 && p[0] <= 30 && p[1] >= 12 && p[1] <= 20);
		}
		Set<double[]> loose = new HashSet<>();
		tree.forEachInRegion(12, 12, 30, 20, loose::add);
		assertTrue(loose.containsAll(strict));
		assertTrue(loose.size() < points.size());

		List<double[]> found = new ArrayList<>();
		tree.forEachInRegion(140, 140, 160, 160, found::add, true);
		assertEquals(List.of(outside), found);

		// a thinner asking for every 4th object of the whole tree
		int[] count = { 0 };
		// Only the root spans 100 in x, so the thinner asks for every 4th object there and for
		// each object below the root.
		tree.forEachInRegion(0, 0, 100, 100, p -> count[0]++, (bounds, n) -> bounds.maxX - bounds.minX == 100 ? 4 : 1);
		// Taking every 4th of 441 points, starting with the first, gives (441 + 3) / 4 = 111.
		assertEquals((points.size() + 3) / 4, count[0]);
	}

	@Test
	void nearestQueries() {
		VisualQuadTree<double[]> tree = new VisualQuadTree<>(0, 0, 100, 100, ADAPTOR);
		// An empty tree returns null.
		assertNull(tree.getNearest(1, 1));
		grid(tree);

		double[] nearest = tree.getNearest(51, 49);
		assertEquals(50, nearest[0]);
		assertEquals(50, nearest[1]);
		// 52.5/50 lies halfway between 50/50 and 55/50
		assertEquals(2, tree.getAllNearest(52.5, 50).size());
		// The third argument is a distance: within 5 of 50/50 lie the point itself and its four
		// grid neighbours.
		assertEquals(5, tree.getNearest(50, 50, 5.0).size());

		assertTrue(tree.remove(nearest));
		// With 50/50 removed, its four neighbours tie at distance 5.
		assertEquals(4, tree.getAllNearest(50, 50).size());
		// A new array with equal coordinates is a different object, so remove finds nothing.
		assertEquals(false, tree.remove(new double[] { 50, 50 }));

		// an object moved after it was put (as a label moved on the map) is still found and removed
		double[] moved = tree.getNearest(10, 10);
		moved[0] = 90;
		moved[1] = 90;
		assertTrue(tree.remove(moved));
		assertEquals(false, tree.remove(moved));
	}

	@Test
	void intTreeAndQuadTree() {
		double[][] xy = { { 1, 1 }, { 9, 9 }, { 9, 9 }, { 5, 2 } };
		VisualIntQuadTree tree = new VisualIntQuadTree(0, 0, 10, 10, new VisualIntQuadTree.ObjectAdaptor() {
			@Override
			public double getX(int i) {
				return xy[i][0];
			}

			@Override
			public double getY(int i) {
				return xy[i][1];
			}
		});
		// An empty int tree returns -1 instead of an id.
		assertEquals(-1, tree.getNearest(5, 5));
		for (int i = 0; i < xy.length; i++) {
			tree.put(i);
		}
		// 5/3 is 1 unit from id 3 at 5/2, nearer than any other point.
		assertEquals(3, tree.getNearest(5, 3));
		IntSet both = tree.getAllNearest(8, 8);
		assertEquals(2, both.size());
		// Ids 1 and 2 share 9/9, so both are nearest to 8/8.
		assertTrue(both.contains(1) && both.contains(2));

		QuadTree<String> qt = new QuadTree<>(0, 0, 10, 10);
		assertNull(qt.get(3, 3));
		qt.put(2, 2, "a");
		qt.put(8, 8, "b");
		// 6/6 is nearer to 8/8 than to 2/2.
		assertEquals("b", qt.get(6, 6));
	}

}
