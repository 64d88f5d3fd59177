package com.welrania.utils.data.quadtree;

/**
 * A quad tree of values stored at positions given with each value.
 */
public class QuadTree<T> {

	/**
	 * Each value is wrapped with its position, which is fixed at put. A value put twice is stored
	 * twice.
	 */
	private final VisualQuadTree<Entry<T>> tree;

	public QuadTree(final double minX, final double minY, final double maxX, final double maxY) {
		this.tree = new VisualQuadTree<>(minX, minY, maxX, maxY, new VisualQuadTree.ObjectAdaptor<Entry<T>>() {
			@Override
			public double getX(final Entry<T> entry) {
				return entry.x;
			}

			@Override
			public double getY(final Entry<T> entry) {
				return entry.y;
			}
		});
	}

	public void put(final double x, final double y, final T value) {
		this.tree.put(new Entry<>(x, y, value));
	}

	/**
	 * @return the value stored nearest to the position, or <code>null</code> if the tree is empty.
	 */
	public T get(final double x, final double y) {
		// Of several values at the same smallest distance, one is returned.
		Entry<T> entry = this.tree.getNearest(x, y);
		return entry == null ? null : entry.value;
	}

	private static class Entry<T> {
		final double x;
		final double y;
		final T value;

		Entry(final double x, final double y, final T value) {
			this.x = x;
			this.y = y;
			this.value = value;
		}
	}

}
