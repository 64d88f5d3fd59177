package com.welrania.utils.algorithms.delaunay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Triangle;
import org.locationtech.jts.triangulate.IncrementalDelaunayTriangulator;
import org.locationtech.jts.triangulate.quadedge.QuadEdge;
import org.locationtech.jts.triangulate.quadedge.QuadEdgeSubdivision;
import org.locationtech.jts.triangulate.quadedge.Vertex;

/**
 * Delaunay triangulation of points in the plane, and the Voronoi cells that follow from it. The
 * triangulation itself is JTS's; it is built when it is first asked for after points were inserted.
 * Points are told apart by x and y only: a point at the position of an earlier one is ignored.
 */
public class Delaunay_Triangulation {

	/** the inserted points by position, in the order of insertion */
	private final Map<Coordinate, Point_dt> points = new LinkedHashMap<>();
	/**
	 * null whenever the points changed since the last build; build() then recomputes it.
	 */
	private QuadEdgeSubdivision subdivision = null;
	/** per inserted point, an edge leading away from it */
	private Map<Coordinate, QuadEdge> vertexEdges = null;

	public void insertPoint(final Point_dt p) {
		// putIfAbsent returns null only for a new position, so only then is the triangulation
		// discarded.
		if (this.points.putIfAbsent(new Coordinate(p.x(), p.y()), p) == null) {
			this.subdivision = null;
		}
	}

	/**
	 * @return the inserted points (without the helper points of the triangulation)
	 */
	public Iterator<Point_dt> verticesIterator() {
		return Collections.unmodifiableCollection(this.points.values()).iterator();
	}

	/**
	 * @return a triangle containing the point: if it is an inserted point, a triangle it is a
	 *     corner of. <code>null</code> if no point was inserted.
	 */
	public Triangle_dt find(final Point_dt p) {
		if (this.points.isEmpty()) {
			return null;
		}
		build();
		final Coordinate c = new Coordinate(p.x(), p.y());
		// For an inserted point, this edge starts at the point, so the point becomes p1.
		QuadEdge edge = this.vertexEdges.get(c);
		if (edge == null) {
			edge = this.subdivision.locate(c);
			// locate gives an edge of the triangle holding the point, with the point on its left or right
			if (edge != null && new Vertex(c.x, c.y).rightOf(edge)) {
				edge = edge.sym();
			}
			if (edge == null) {
				return null;
			}
		}
		// The corners are taken from the face left of the edge, which gives counter-clockwise
		// order.
		return new Triangle_dt(toPoint(edge.orig()), toPoint(edge.dest()), toPoint(edge.lNext().dest()), edge);
	}

	/**
	 * @param triangle a triangle the point is a corner of, as {@link #find} returns it
	 * @param p the point
	 * @return the corners of the point's Voronoi cell, counter-clockwise: the centres of the
	 *     circumcircles of all triangles around the point.
	 */
	public Point_dt[] calcVoronoiCell(final Triangle_dt triangle, final Point_dt p) {
		QuadEdge start = triangle.edge;
		// Walking the triangle's edges makes the point the origin if it is one of the corners.
		for (int i = 0; i < 3 && !isAt(start.orig(), p); i++) {
			start = start.lNext();
		}
		if (!isAt(start.orig(), p)) {
			throw new IllegalArgumentException("the point is no corner of the triangle");
		}
		final List<Point_dt> cell = new ArrayList<>();
		QuadEdge e = start;
		do {
			final Coordinate cc = Triangle.circumcentre(e.orig().getCoordinate(), e.dest().getCoordinate(),
					e.lNext().dest().getCoordinate());
			cell.add(new Point_dt(cc.x, cc.y, 0.0));
			// oNext turns around the origin, so each triangle around the point is visited once
			// before the loop returns to the start.
			e = e.oNext();
		} while (e != start);
		return cell.toArray(new Point_dt[0]);
	}

	private void build() {
		if (this.subdivision != null) {
			return;
		}
		final List<Vertex> vertices = new ArrayList<>();
		final Envelope env = new Envelope();
		for (Coordinate c : this.points.keySet()) {
			vertices.add(new Vertex(c.x, c.y));
			env.expandToInclude(c);
		}
		// inserting in sorted order keeps the point location walks short
		vertices.sort(Comparator.comparingDouble(Vertex::getX).thenComparingDouble(Vertex::getY));
		final QuadEdgeSubdivision subdiv = new QuadEdgeSubdivision(env, 0.0);
		new IncrementalDelaunayTriangulator(subdiv).insertSites(vertices);

		final Map<Coordinate, QuadEdge> edges = new HashMap<>();
		// false leaves out the frame vertices, so the map holds only inserted points.
		for (Object o : subdiv.getVertexUniqueEdges(false)) {
			final QuadEdge edge = (QuadEdge) o;
			edges.put(new Coordinate(edge.orig().getX(), edge.orig().getY()), edge);
		}
		this.vertexEdges = edges;
		// Set last, so a non-null subdivision always comes with its matching edge map.
		this.subdivision = subdiv;
	}

	private Point_dt toPoint(final Vertex v) {
		final Point_dt p = this.points.get(new Coordinate(v.getX(), v.getY()));
		// Frame vertices are not among the inserted points; they get a new point with z 0.
		return p != null ? p : new Point_dt(v.getX(), v.getY(), 0.0);
	}

	private static boolean isAt(final Vertex v, final Point_dt p) {
		// Exact comparison works because all coordinates are copied from the same doubles.
		return v.getX() == p.x() && v.getY() == p.y();
	}

}
