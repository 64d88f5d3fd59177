package com.welrania.utils.data.quadtree;

import com.welrania.utils.collections.IntSet;

/**
 * A {@link VisualQuadTree} of int indices: the objects are numbers (positions in some array or
 * buffer), and the {@link ObjectAdaptor} reads the position of the object with a given index.
 */
public class VisualIntQuadTree {

	/**
	 * Indices are boxed, and removal finds them by equals, so two boxes of the same number match.
	 */
	private final VisualQuadTree<Integer> tree;

	public VisualIntQuadTree(final double minX, final double minY, final double maxX, final double maxY, final ObjectAdaptor adaptor) {
		this.tree = new VisualQuadTree<>(minX, minY, maxX, maxY, new VisualQuadTree.ObjectAdaptor<Integer>() {
			@Override
			public double getX(final Integer index) {
				// Positions are read through the adaptor each time. An index whose position
				// changes while in the tree forces remove to search the whole tree.
				return adaptor.getX(index);
			}

			@Override
			public double getY(final Integer index) {
				return adaptor.getY(index);
			}
		});
	}

	public void put(final int index) {
		this.tree.put(index);
	}

	/**
	 * @return <code>true</code> if the index was found at its current position and removed.
	 */
	public boolean remove(final int index) {
		return this.tree.remove(index);
	}

	/**
	 * @return the index nearest to the position, or -1 if the tree is empty.
	 */
	public int getNearest(final double x, final double y) {
		Integer index = this.tree.getNearest(x, y);
		// A stored index of -1 could not be told apart from an empty tree.
		return index == null ? -1 : index;
	}

	/**
	 * @return all indices sharing the smallest distance to the position.
	 */
	public IntSet getAllNearest(final double x, final double y) {
		IntSet result = new IntSet();
		for (Integer index : this.tree.getAllNearest(x, y)) {
			result.add(index);
		}
		return result;
	}

	/**
	 * @see VisualQuadTree#forEachInRegion(double, double, double, double, VisualQuadTree.Visitor)
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor visitor) {
		// Each boxed index is unboxed before the visitor gets it.
		this.tree.forEachInRegion(minX, minY, maxX, maxY, visitor::visit);
	}

	/**
	 * @see VisualQuadTree#forEachInRegion(double, double, double, double, VisualQuadTree.Visitor, boolean)
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor visitor, final boolean strict) {
		this.tree.forEachInRegion(minX, minY, maxX, maxY, visitor::visit, strict);
	}

	/**
	 * @see VisualQuadTree#forEachInRegion(double, double, double, double, VisualQuadTree.Visitor, VisualQuadTree.Thinner)
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor visitor, final Thinner thinner) {
		// The thinner gets a new Rect copy of the quadrant bounds on every call.
		this.tree.forEachInRegion(minX, minY, maxX, maxY, visitor::visit,
				(bounds, elementCount) -> thinner.getThinningFactor(new Rect(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY), elementCount));
	}

	public interface ObjectAdaptor {
		double getX(int index);

		double getY(int index);
	}

	public interface Visitor {
		void visit(int index);
	}

	/**
	 * @see VisualQuadTree.Thinner
	 */
	public interface Thinner {
		int getThinningFactor(Rect bounds, int elementCount);
	}

	/**
	 * Lets callers of the int tree use rectangles without naming VisualQuadTree.
	 */
	public static class Rect extends VisualQuadTree.Rect {
		public Rect(final double minX, final double minY, final double maxX, final double maxY) {
			super(minX, minY, maxX, maxY);
		}
	}

}
