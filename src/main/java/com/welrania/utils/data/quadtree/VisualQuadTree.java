package com.welrania.utils.data.quadtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A point quad tree for drawing and picking: it stores objects by the position an
 * {@link ObjectAdaptor} reads from them, visits the objects in a region (optionally thinned, so a
 * dense area is not drawn with every object) and finds the objects nearest to a position.
 *
 * <p>A leaf holds up to {@value #MAX_LEAF_SIZE} objects before it is split into four quadrants.
 * Objects outside the bounds given at construction are kept in a separate list that every query
 * looks at. The position of an object must not change while it is in the tree: {@link #remove}
 * finds the object again through its position.</p>
 */
public class VisualQuadTree<T> {

	/**
	 * A leaf is split when it gets its 65th object.
	 */
	static final int MAX_LEAF_SIZE = 64;
	/** Below this depth leaves are no longer split, so many objects at one position do no harm. */
	static final int MAX_DEPTH = 24;

	private final ObjectAdaptor<T> adaptor;
	private final Node<T> root;
	/**
	 * Scanned in full by every query, so many objects out of bounds slow down all of them.
	 */
	private final List<T> outside = new ArrayList<>();

	public VisualQuadTree(final double minX, final double minY, final double maxX, final double maxY, final ObjectAdaptor<T> adaptor) {
		this.adaptor = adaptor;
		this.root = new Node<>(new Rect(minX, minY, maxX, maxY), 0);
	}

	public void put(final T object) {
		final double x = this.adaptor.getX(object);
		final double y = this.adaptor.getY(object);
		// Bounds include their edges, so a point on maxX or maxY goes into the tree.
		if (!this.root.bounds.contains(x, y)) {
			this.outside.add(object);
			return;
		}
		Node<T> node = this.root;
		while (true) {
			// Every node on the way down counts the object, which keeps count equal to the number
			// of objects in the subtree.
			node.count++;
			if (node.children == null) {
				node.elements.add(object);
				// At MAX_DEPTH a leaf grows without limit. Such a leaf is 1/2^24 of the root's
				// width.
				if (node.elements.size() > MAX_LEAF_SIZE && node.depth < MAX_DEPTH) {
					split(node);
				}
				return;
			}
			// A position exactly on midX or midY goes to the right or upper quadrant.
			node = node.getChild(x, y);
		}
	}

	/**
	 * An object that moved since it was put is looked for in the whole tree.
	 *
	 * @return <code>true</code> if the object was found and removed.
	 */
	public boolean remove(final T object) {
		final double x = this.adaptor.getX(object);
		final double y = this.adaptor.getY(object);
		// If the object is not in the outside list, the descent below still runs, since getChild
		// picks a child for any position.
		if (!this.root.bounds.contains(x, y) && this.outside.remove(object)) {
			return true;
		}
		// The ancestors are kept so their counts drop together with the leaf's.
		List<Node<T>> path = new ArrayList<>();
		Node<T> node = this.root;
		while (node.children != null) {
			path.add(node);
			node = node.getChild(x, y);
		}
		// Removes only the first equal occurrence, so an object put twice needs two removes. Nodes
		// are never merged again after removals.
		if (node.elements.remove(object)) {
			node.count--;
			for (Node<T> n : path) {
				n.count--;
			}
			return true;
		}
		// Fallback for an object whose position changed since it was put.
		return this.outside.remove(object) || removeAnywhere(this.root, object);
	}

	private boolean removeAnywhere(final Node<T> node, final T object) {
		final boolean removed;
		if (node.children == null) {
			removed = node.elements.remove(object);
		} else {
			boolean found = false;
			for (Node<T> child : node.children) {
				// count > 0 skips empty subtrees, and the search stops at the first subtree that
				// removes the object.
				if (child.count > 0 && removeAnywhere(child, object)) {
					found = true;
					break;
				}
			}
			removed = found;
		}
		// Counts drop while unwinding, only along the path to the removed object.
		if (removed) {
			node.count--;
		}
		return removed;
	}

	/**
	 * @return the object nearest to the position, or <code>null</code> if the tree is empty. Of
	 *     several equally near objects, one is returned.
	 */
	public T getNearest(final double x, final double y) {
		List<T> nearest = findNearest(x, y, false);
		return nearest.isEmpty() ? null : nearest.get(0);
	}

	/**
	 * @return all objects that share the smallest distance to the position; empty if the tree is
	 *     empty.
	 */
	public Collection<T> getAllNearest(final double x, final double y) {
		return findNearest(x, y, true);
	}

	/**
	 * @return all objects whose distance to the position is at most the given distance.
	 */
	public Collection<T> getNearest(final double x, final double y, final double distance) {
		final List<T> result = new ArrayList<>();
		final double maxDist2 = distance * distance;
		// Strict mode first cuts the candidates to the square around the position. The squared
		// check then keeps the circle. For a distance of 2, that is a 4 by 4 square and a limit of
		// 4.
		forEachInRegion(x - distance, y - distance, x + distance, y + distance, object -> {
			if (distance2(x, y, object) <= maxDist2) {
				result.add(object);
			}
		}, true);
		return result;
	}

	/**
	 * Visits all objects in the leaves that overlap the region. Objects near but outside the
	 * region may be visited too; visitors that need exactness check the position themselves.
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor<T> visitor) {
		// Not strict, so whole leaves are visited.
		forEachInRegion(minX, minY, maxX, maxY, visitor, false);
	}

	/**
	 * @param strict if <code>true</code>, only objects whose position lies in the region are
	 *     visited; otherwise all objects of the leaves overlapping the region.
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor<T> visitor, final boolean strict) {
		final Rect region = new Rect(minX, minY, maxX, maxY);
		visitRegion(this.root, region, visitor, strict);
		// Outside objects are always checked exactly against the region, strict or not.
		visitOutside(region, visitor);
	}

	/**
	 * Visits the objects of the leaves overlapping the region, but of every quadrant for which
	 * the thinner returns a factor <i>n</i> greater than 1 only every <i>n</i>-th object.
	 */
	public void forEachInRegion(final double minX, final double minY, final double maxX, final double maxY, final Visitor<T> visitor, final Thinner thinner) {
		final Rect region = new Rect(minX, minY, maxX, maxY);
		// Outside objects are never thinned.
		visitThinned(this.root, region, visitor, thinner);
		visitOutside(region, visitor);
	}

	private void split(final Node<T> node) {
		final Rect[] quadrants = node.bounds.quadrants();
		@SuppressWarnings("unchecked")
		Node<T>[] children = new Node[4];
		for (int i = 0; i < 4; i++) {
			children[i] = new Node<>(quadrants[i], node.depth + 1);
		}
		node.children = children;
		// midX and midY are taken from the quadrant edges, so getChild uses the same boundary as
		// the quadrants.
		node.midX = quadrants[0].maxX;
		node.midY = quadrants[0].maxY;
		// Only this level is redistributed. A child that gets all 65 objects stays unsplit until
		// its next put. The node's own count is unchanged.
		for (T object : node.elements) {
			Node<T> child = node.getChild(this.adaptor.getX(object), this.adaptor.getY(object));
			child.elements.add(object);
			child.count++;
		}
		// A null elements list marks an inner node. Every check uses children != null instead.
		node.elements = null;
	}

	private void visitRegion(final Node<T> node, final Rect region, final Visitor<T> visitor, final boolean strict) {
		// Empty subtrees are skipped. Rectangles that only touch the region count as overlapping.
		if (node.count == 0 || !node.bounds.intersects(region)) {
			return;
		}
		if (node.children != null) {
			for (Node<T> child : node.children) {
				visitRegion(child, region, visitor, strict);
			}
			return;
		}
		for (T object : node.elements) {
			if (!strict || region.contains(this.adaptor.getX(object), this.adaptor.getY(object))) {
				visitor.visit(object);
			}
		}
	}

	private void visitThinned(final Node<T> node, final Rect region, final Visitor<T> visitor, final Thinner thinner) {
		if (node.count == 0 || !node.bounds.intersects(region)) {
			return;
		}
		// Asked from the top down. The first factor above 1 thins the whole subtree, whatever part
		// of it lies outside the region.
		final int factor = thinner.getThinningFactor(node.bounds, node.count);
		if (factor > 1) {
			// A new counter per quadrant, so each thinned quadrant visits its first object. For
			// example, factor 3 over 7 objects visits the 1st, 4th and 7th.
			visitEvery(node, factor, new int[1], visitor);
		} else if (node.children != null) {
			for (Node<T> child : node.children) {
				visitThinned(child, region, visitor, thinner);
			}
		} else {
			for (T object : node.elements) {
				visitor.visit(object);
			}
		}
	}

	/** Visits every factor-th object below the node; counter[0] counts the objects passed. */
	private void visitEvery(final Node<T> node, final int factor, final int[] counter, final Visitor<T> visitor) {
		if (node.children != null) {
			for (Node<T> child : node.children) {
				visitEvery(child, factor, counter, visitor);
			}
			return;
		}
		for (T object : node.elements) {
			// Visits the objects at positions 0, factor, 2·factor, and so on, counted across the
			// leaves of the quadrant.
			if (counter[0]++ % factor == 0) {
				visitor.visit(object);
			}
		}
	}

	private void visitOutside(final Rect region, final Visitor<T> visitor) {
		for (T object : this.outside) {
			if (region.contains(this.adaptor.getX(object), this.adaptor.getY(object))) {
				visitor.visit(object);
			}
		}
	}

	private List<T> findNearest(final double x, final double y, final boolean all) {
		final Nearest<T> nearest = new Nearest<>(all);
		// Outside objects are offered first, so the best distance is already bounded before the
		// tree is searched.
		for (T object : this.outside) {
			nearest.offer(object, distance2(x, y, object));
		}
		findNearest(this.root, x, y, nearest);
		return nearest.found;
	}

	private void findNearest(final Node<T> node, final double x, final double y, final Nearest<T> nearest) {
		// Prunes only quadrants strictly farther than the best distance, so ties in other
		// quadrants are still found when all are wanted.
		if (node.count == 0 || node.bounds.distance2(x, y) > nearest.bestDist2) {
			return;
		}
		if (node.children == null) {
			for (T object : node.elements) {
				nearest.offer(object, distance2(x, y, object));
			}
			return;
		}
		// the quadrant holding the position first, so the best distance shrinks early
		final Node<T> first = node.getChild(x, y);
		findNearest(first, x, y, nearest);
		for (Node<T> child : node.children) {
			if (child != first) {
				findNearest(child, x, y, nearest);
			}
		}
	}

	private double distance2(final double x, final double y, final T object) {
		final double dx = this.adaptor.getX(object) - x;
		final double dy = this.adaptor.getY(object) - y;
		// Squared distances keep the same order as distances and need no square root.
		return dx * dx + dy * dy;
	}

	/** Collects the nearest object, or all objects sharing the smallest distance. */
	private static class Nearest<T> {
		final boolean all;
		final List<T> found = new ArrayList<>();
		double bestDist2 = Double.POSITIVE_INFINITY;

		Nearest(final boolean all) {
			this.all = all;
		}

		void offer(final T object, final double dist2) {
			// Taking an equal distance while nothing has been found lets an object whose squared
			// distance overflowed to infinity still be returned.
			if (dist2 < this.bestDist2 || (this.found.isEmpty() && dist2 == this.bestDist2)) {
				this.found.clear();
				this.found.add(object);
				this.bestDist2 = dist2;
			} else if (this.all && dist2 == this.bestDist2) {
				this.found.add(object);
			}
		}
	}

	private static class Node<T> {
		final Rect bounds;
		final int depth;
		/** number of objects in this node and below */
		int count = 0;
		List<T> elements = new ArrayList<>();
		/**
		 * null for a leaf. midX and midY are set only when the node is split.
		 */
		Node<T>[] children = null;
		double midX;
		double midY;

		Node(final Rect bounds, final int depth) {
			this.bounds = bounds;
			this.depth = depth;
		}

		Node<T> getChild(final double x, final double y) {
			// The index matches the order of quadrants(). For example, with midpoint (5, 5), the
			// position (7, 3) gives 1 + 0 = 1, the lower right.
			int idx = (x < this.midX ? 0 : 1) + (y < this.midY ? 0 : 2);
			return this.children[idx];
		}
	}

	/**
	 * Tells the tree where an object lies.
	 */
	public interface ObjectAdaptor<T> {
		double getX(T object);

		double getY(T object);
	}

	public interface Visitor<T> {
		void visit(T object);
	}

	/**
	 * Decides how strongly the objects of a quadrant are thinned when they are visited.
	 */
	public interface Thinner {
		/**
		 * @param bounds the bounds of the quadrant
		 * @param elementCount the number of objects in the quadrant
		 * @return <i>n</i> to visit every <i>n</i>-th object of the quadrant; 1 (or less) to look
		 *     at its sub-quadrants, or at all its objects if it has none.
		 */
		int getThinningFactor(Rect bounds, int elementCount);
	}

	/**
	 * An axis-parallel rectangle, edges included. The rectangles of the other visual quad trees
	 * extend it.
	 */
	public static class Rect {
		public final double minX;
		public final double minY;
		public final double maxX;
		public final double maxY;

		public Rect(final double minX, final double minY, final double maxX, final double maxY) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		public boolean contains(final double x, final double y) {
			// Points on an edge shared by two quadrants lie in both, and getChild decides which
			// one holds them.
			return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
		}

		public boolean contains(final Rect r) {
			return r.minX >= this.minX && r.maxX <= this.maxX && r.minY >= this.minY && r.maxY <= this.maxY;
		}

		public boolean intersects(final Rect r) {
			// Rectangles that only touch each other intersect.
			return r.minX <= this.maxX && r.maxX >= this.minX && r.minY <= this.maxY && r.maxY >= this.minY;
		}

		/**
		 * @return the four quarters of the rectangle: lower left, lower right, upper left, upper
		 *     right (with y growing upwards)
		 */
		public Rect[] quadrants() {
			// For example, (0, 0)-(10, 4) has its middle at (5, 2).
			final double midX = (this.minX + this.maxX) / 2;
			final double midY = (this.minY + this.maxY) / 2;
			return new Rect[] {
					new Rect(this.minX, this.minY, midX, midY),
					new Rect(midX, this.minY, this.maxX, midY),
					new Rect(this.minX, midY, midX, this.maxY),
					new Rect(midX, midY, this.maxX, this.maxY) };
		}

		/** @return the squared distance from the position to the rectangle, 0 inside it */
		public double distance2(final double x, final double y) {
			// For example, the rectangle (0, 0)-(10, 10) and the position (13, 14) give dx 3 and
			// dy 4, so the result is 25.
			final double dx = x < this.minX ? this.minX - x : (x > this.maxX ? x - this.maxX : 0);
			final double dy = y < this.minY ? this.minY - y : (y > this.maxY ? y - this.maxY : 0);
			return dx * dx + dy * dy;
		}
	}

}
