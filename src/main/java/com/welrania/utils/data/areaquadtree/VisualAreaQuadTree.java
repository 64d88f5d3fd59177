package com.welrania.utils.data.areaquadtree;

import com.welrania.utils.data.quadtree.VisualQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A quad tree of objects that cover an area (links, lines, shapes), for drawing and picking. The
 * {@link ObjectAdaptor} gives the bounding rectangle of an object and its distance to a position.
 *
 * <p>Each object is kept in the smallest quadrant that holds its whole bounding rectangle; a
 * quadrant is split into four once more than the given number of objects lie in it. Objects not
 * inside the tree's bounds stay at the top. The bounds of an object must not change while it is
 * in the tree: {@link #remove} finds the object again through them.</p>
 */
public class VisualAreaQuadTree<T> {

	/**
	 * Caps splitting. Many objects with equal or tiny bounds would otherwise keep landing in one
	 * quadrant and split it again and again.
	 */
	private static final int MAX_DEPTH = 24;

	private final ObjectAdaptor<T> adaptor;
	private final int maxElementsPerNode;
	private final Node<T> root;

	/**
	 * @param maxElementsPerNode the number of objects a quadrant holds before it is split
	 */
	public VisualAreaQuadTree(final double minX, final double minY, final double maxX, final double maxY,
			final ObjectAdaptor<T> adaptor, final int maxElementsPerNode) {
		this.adaptor = adaptor;
		this.maxElementsPerNode = maxElementsPerNode;
		// The top node has depth 0. Each split adds one, up to MAX_DEPTH.
		this.root = new Node<>(new Rect(minX, minY, maxX, maxY), 0);
	}

	public void put(final T object) {
		final Rect r = this.adaptor.getBounds(object);
		Node<T> node = this.root;
		// Descends while one child holds the whole rectangle. A rectangle crossing a quadrant
		// border stays in the parent.
		while (node.children != null) {
			Node<T> child = node.getChildContaining(r);
			if (child == null) {
				break;
			}
			node = child;
		}
		node.elements.add(object);
		// Only a leaf is split. A node that already has children keeps all objects crossing its
		// borders, however many there are.
		if (node.children == null && node.elements.size() > this.maxElementsPerNode && node.depth < MAX_DEPTH) {
			split(node);
		}
	}

	/**
	 * @return <code>true</code> if the object was found through its current bounds and removed.
	 */
	public boolean remove(final T object) {
		final Rect r = this.adaptor.getBounds(object);
		Node<T> node = this.root;
		while (true) {
			// Checked at each node on the path, since the object may sit anywhere from the top
			// node down to the smallest quadrant holding its bounds.
			if (node.elements.remove(object)) {
				return true;
			}
			// Bounds that changed since put lead down another path, and the object is not found.
			Node<T> child = node.children == null ? null : node.getChildContaining(r);
			if (child == null) {
				return false;
			}
			node = child;
		}
	}

	/**
	 * @return the object with the smallest distance as the adaptor calculates it, or
	 *     <code>null</code> if the tree is empty or no object has a finite distance.
	 */
	public T getNearest(final double x, final double y) {
		List<T> nearest = findNearest(x, y, false);
		return nearest.isEmpty() ? null : nearest.get(0);
	}

	/**
	 * @return all objects sharing the smallest distance to the position.
	 */
	public Collection<T> getAllNearest(final double x, final double y) {
		return findNearest(x, y, true);
	}

	/**
	 * @return the objects of all quadrants that contain the position: every object whose bounds
	 *     contain the position is among them, besides others near it.
	 */
	public Collection<T> getCandidates(final double x, final double y) {
		final List<T> candidates = new ArrayList<>();
		collectCandidates(this.root, x, y, candidates);
		return candidates;
	}

	private void collectCandidates(final Node<T> node, final double x, final double y, final List<T> candidates) {
		candidates.addAll(node.elements);
		if (node.children != null) {
			// a position on the border of two quadrants lies in both
			for (Node<T> child : node.children) {
				if (child.bounds.contains(x, y)) {
					collectCandidates(child, x, y, candidates);
				}
			}
		}
	}

	/**
	 * Visits all objects of the quadrants that overlap the region, so objects near but outside
	 * the region may be visited too.
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor<T> visitor) {
		forEachInRegion(minX, minY, maxX, maxY, visitor, false);
	}

	/**
	 * @param strict if <code>true</code>, only objects whose bounds overlap the region are
	 *     visited; otherwise all objects of the quadrants overlapping the region.
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor<T> visitor, final boolean strict) {
		visitRegion(this.root, new Rect(minX, minY, maxX, maxY), visitor, strict);
	}

	private void split(final Node<T> node) {
		final VisualQuadTree.Rect[] quadrants = node.bounds.quadrants();
		@SuppressWarnings("unchecked")
		Node<T>[] children = new Node[4];
		for (int i = 0; i < 4; i++) {
			children[i] = new Node<>(quadrants[i], node.depth + 1);
		}
		node.children = children;
		List<T> stay = new ArrayList<>();
		for (T object : node.elements) {
			// Each object moves into the child that holds its whole bounds. The rest stay in this
			// node.
			Node<T> child = node.getChildContaining(this.adaptor.getBounds(object));
			if (child == null) {
				stay.add(object);
			} else {
				child.elements.add(object);
			}
		}
		node.elements = stay;
		for (Node<T> child : children) {
			// A child is split again at once when most objects fell into it, up to MAX_DEPTH.
			if (child.elements.size() > this.maxElementsPerNode && child.depth < MAX_DEPTH) {
				split(child);
			}
		}
	}

	private void visitRegion(final Node<T> node, final Rect region, final Visitor<T> visitor, final boolean strict) {
		// the top node also holds the objects outside the bounds, so it is always looked at
		if (node != this.root && !node.bounds.intersects(region)) {
			return;
		}
		for (T object : node.elements) {
			// Non-strict mode visits every object of an overlapping quadrant without reading its
			// bounds.
			if (!strict || this.adaptor.getBounds(object).intersects(region)) {
				visitor.visit(object);
			}
		}
		if (node.children != null) {
			for (Node<T> child : node.children) {
				visitRegion(child, region, visitor, strict);
			}
		}
	}

	private List<T> findNearest(final double x, final double y, final boolean all) {
		final List<T> found = new ArrayList<>();
		// An array, so that every level of the recursion lowers the same best distance.
		final double[] best = { Double.POSITIVE_INFINITY };
		findNearest(this.root, x, y, all, found, best);
		return found;
	}

	private void findNearest(final Node<T> node, final double x, final double y, final boolean all, final List<T> found, final double[] best) {
		// the top node also holds the objects outside the bounds, so it is always looked at
		if (node != this.root && node.bounds.distance2(x, y) > best[0] * best[0]) {
			return;
		}
		for (T object : node.elements) {
			double d = this.adaptor.calcDistance(x, y, object);
			// Strictly less, so among equal distances getNearest keeps the first one found.
			if (d < best[0]) {
				found.clear();
				found.add(object);
				best[0] = d;
			} else if (all && d == best[0] && !found.isEmpty()) {
				found.add(object);
			}
		}
		if (node.children != null) {
			// the quadrant holding the position first, so the best distance shrinks early
			Node<T> first = node.getChildContaining(x, y);
			if (first != null) {
				findNearest(first, x, y, all, found, best);
			}
			for (Node<T> child : node.children) {
				if (child != first) {
					findNearest(child, x, y, all, found, best);
				}
			}
		}
	}

	private static class Node<T> {
		final VisualQuadTree.Rect bounds;
		final int depth;
		List<T> elements = new ArrayList<>();
		/**
		 * Null until the node is split. Nothing in this class sets it back to null.
		 */
		Node<T>[] children = null;

		Node(final VisualQuadTree.Rect bounds, final int depth) {
			this.bounds = bounds;
			this.depth = depth;
		}

		/** @return the child quadrant holding the whole rectangle, or <code>null</code> */
		Node<T> getChildContaining(final VisualQuadTree.Rect r) {
			// Children are tried in order, so a rectangle on a border shared by two quadrants goes
			// to the first.
			for (Node<T> child : this.children) {
				if (child.bounds.contains(r)) {
					return child;
				}
			}
			return null;
		}

		/** @return the first child quadrant holding the position, or <code>null</code> */
		Node<T> getChildContaining(final double x, final double y) {
			for (Node<T> child : this.children) {
				if (child.bounds.contains(x, y)) {
					return child;
				}
			}
			return null;
		}
	}

	/**
	 * Tells the tree where an object lies and how far it is from a position.
	 */
	public interface ObjectAdaptor<T> {
		Rect getBounds(T object);

		/**
		 * @return the distance from the position to the object; it should not be less than the
		 *     distance to the object's bounds, else a nearer quadrant may hide the object.
		 */
		double calcDistance(double x, double y, T object);
	}

	public interface Visitor<T> {
		void visit(T object);
	}

	/**
	 * An axis-parallel rectangle, edges included.
	 */
	public static class Rect extends VisualQuadTree.Rect {
		public Rect(final double minX, final double minY, final double maxX, final double maxY) {
			super(minX, minY, maxX, maxY);
		}
	}

}
