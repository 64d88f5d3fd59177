package com.welrania.utils.algorithms.delaunay;

import org.locationtech.jts.triangulate.quadedge.QuadEdge;

/**
 * A triangle of a {@link Delaunay_Triangulation}, its corners in counter-clockwise order. A corner
 * may be a helper point far outside the inserted points, which the triangulation adds around them.
 */
public class Triangle_dt {

	private final Point_dt p1;
	private final Point_dt p2;
	private final Point_dt p3;
	/** the edge from p1 to p2, with this triangle on its left */
	final QuadEdge edge;

	/**
	 * Package-private, so only the triangulation creates triangles; it later walks edge to build
	 * Voronoi cells.
	 */
	Triangle_dt(final Point_dt p1, final Point_dt p2, final Point_dt p3, final QuadEdge edge) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.edge = edge;
	}

	public Point_dt p1() {
		return this.p1;
	}

	public Point_dt p2() {
		return this.p2;
	}

	public Point_dt p3() {
		return this.p3;
	}

}
