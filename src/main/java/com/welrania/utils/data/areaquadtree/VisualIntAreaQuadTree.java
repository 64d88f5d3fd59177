package com.welrania.utils.data.areaquadtree;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.quadtree.VisualQuadTree;

/**
 * A {@link VisualAreaQuadTree} of int indices: the objects are numbers (positions in some array
 * or buffer), and the {@link ObjectAdaptor} reads the bounds and distance of the object with a
 * given index.
 */
public class VisualIntAreaQuadTree {

	private final VisualAreaQuadTree<Integer> tree;

	/**
	 * @param maxElementsPerNode the number of indices a quadrant holds before it is split
	 */
	public VisualIntAreaQuadTree(final double minX, final double minY, final double maxX, final double maxY,
			final ObjectAdaptor adaptor, final int maxElementsPerNode) {
		// Indices are boxed to Integer. The bounds are copied into the Rect type the inner tree
		// expects.
		this.tree = new VisualAreaQuadTree<>(minX, minY, maxX, maxY, new VisualAreaQuadTree.ObjectAdaptor<Integer>() {
			@Override
			public VisualAreaQuadTree.Rect getBounds(final Integer index) {
				Rect r = adaptor.getBounds(index);
				return new VisualAreaQuadTree.Rect(r.minX, r.minY, r.maxX, r.maxY);
			}

			@Override
			public double calcDistance(final double x, final double y, final Integer index) {
				return adaptor.calcDistance(x, y, index);
			}
		}, maxElementsPerNode);
	}

	public void put(final int index) {
		this.tree.put(index);
	}

	/**
	 * @return <code>true</code> if the index was found through its current bounds and removed.
	 */
	public boolean remove(final int index) {
		// The index is boxed, so the inner lists remove by equal value, not by list position.
		return this.tree.remove(index);
	}

	/**
	 * @return the index with the smallest distance, or -1 if there is none.
	 */
	public int getNearest(final double x, final double y) {
		Integer index = this.tree.getNearest(x, y);
		// An index of -1 cannot be told apart from no result.
		return index == null ? -1 : index;
	}

	/**
	 * @return all indices sharing the smallest distance to the position.
	 */
	public IntSet getAllNearest(final double x, final double y) {
		return toIntSet(this.tree.getAllNearest(x, y));
	}

	/**
	 * @see VisualAreaQuadTree#getCandidates(double, double)
	 */
	public IntSet getCandidates(final double x, final double y) {
		return toIntSet(this.tree.getCandidates(x, y));
	}

	/**
	 * @see VisualAreaQuadTree#forEachInRegion(double, double, double, double, VisualAreaQuadTree.Visitor)
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor visitor) {
		// Non-strict: all indices of the quadrants that overlap the region are visited.
		this.tree.forEachInRegion(minX, minY, maxX, maxY, visitor::visit);
	}

	private static IntSet toIntSet(final Iterable<Integer> indices) {
		IntSet set = new IntSet();
		for (Integer index : indices) {
			set.add(index);
		}
		return set;
	}

	public interface ObjectAdaptor {
		Rect getBounds(int index);

		double calcDistance(double x, double y, int index);
	}

	public interface Visitor {
		void visit(int index);
	}

	public static class Rect extends VisualQuadTree.Rect {
		public Rect(final double minX, final double minY, final double maxX, final double maxY) {
			super(minX, minY, maxX, maxY);
		}
	}

}
