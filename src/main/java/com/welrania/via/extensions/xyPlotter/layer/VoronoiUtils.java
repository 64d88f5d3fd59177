package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.algorithms.delaunay.Point_dt;
import com.welrania.utils.data.coords.CoordUtils;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.util.GeometricShapeFactory;

public class VoronoiUtils
{
	public static float[] createShapePoints(Point_dt[] points)
	{
		// Voronoi polygons should always be triangles, quads etc.
		// If they only have 2 points, we also assume it's not a polygon
		if(points.length <= 2)
			return null;

		// One extra x/y pair closes the ring; three vertices give 8 floats.
		float[] xys = new float[2 * (points.length + 1)];
		for(int i=0;i<points.length;i++) {
			final Point_dt p = points[i];
			xys[i*2]   = (float)p.x();
			xys[i*2+1] = (float)p.y();
		}

		// Close the polygon by returning to the first position
		xys[xys.length-2] = xys[0];
		xys[xys.length-1] = xys[1];
		return xys;
	}

	/**
	 * Clips a Voronoi cell to a circle of the given radius around the center. Returns the cell
	 * unchanged if all vertices lie inside, the full circle if no vertex is inside and no edge
	 * comes within radius of the center, otherwise the intersection. Any exception yields null.
	 */
	public static float[] createCircularLimitedShapePoints(double centerX, double centerY, double radius, Point_dt[] points)
	{
	    final GeometricShapeFactory gsf = new GeometricShapeFactory();
		// Squared once so the inside test compares without square roots.
		final double radius2 = Math.pow(radius, 2);
		
		// Voronoi polygons should always be triangles, quads etc.
		// If they only have 2 points, we also assume it's not a polygon
		if(points.length <= 2)
			return null;

		try {
		
			// First test, whether all points of the Voronoi polygon lie inside the
			// circle, then we do not have to calculate an intersection, but can 
			// just return them!
			int numInside = 0;
			for(final Point_dt point : points) {
				if(pointInsideCircle(centerX, centerY, radius2, point)) {
					numInside+=1;
				}
			}
			
			if(numInside == points.length) {
				// All points are inside the circle, so we can return the shape
				final float[] xys = new float[2 * (points.length + 1)];
				for(int i=0;i<points.length;i++) {
					xys[i*2]   = (float)points[i].x();
					xys[i*2+1] = (float)points[i].y();
				}

				xys[xys.length-2] = xys[0];
				xys[xys.length-1] = xys[1];
				return xys;
			} else if(numInside == 0) {
				// Test, whether at least one edge of the Voronoi polygon intersects the
				// circle. If not, then we just return the circle itself
				boolean noIntersection = true;
				
				for(int i=0;i<points.length;i++) {
					double fromX = points[i].x();
					double fromY = points[i].y();
					double toX, toY;

					// The last edge wraps from the final vertex back to the first.
					if(i+1 == points.length) {
						toX = points[0].x();
						toY = points[0].y();
					} else {
						toX = points[i+1].x();
						toY = points[i+1].y();
					}

					double minDistance = CoordUtils.calcDistanceToLineSegment(centerX, centerY,
                               fromX, fromY, toX, toY); 

					if(minDistance < radius) {
						noIntersection = false;
						break;
					}
				}

				if(noIntersection) {
					gsf.setSize(radius*2);
					// The JTS factory positions the circle by its lower-left bounding corner,
					// hence centre minus radius.
					gsf.setBase(new Coordinate(centerX-radius, centerY-radius));
					final Polygon circle = gsf.createCircle();

					Coordinate[] coordinates = circle.getCoordinates();
					// No extra closing pair is added here; the coordinates returned by JTS are
					// used as given.
					float[] xys = new float[2 * (coordinates.length)];
					for(int i=0; i<coordinates.length; i++) {
						xys[i*2]   = (float) coordinates[i].x;
						xys[i*2+1] = (float) coordinates[i].y;
					}
					return xys;
				}
			}
	
			// If we get here, then the Voronoi polygon intersects the circle and
			// we must compute the intersection polygon!
			gsf.setSize(radius*2);
			gsf.setBase(new Coordinate(centerX-radius, centerY - radius));
			final Polygon circle = gsf.createCircle();

			final GeometryFactory gf = new GeometryFactory();
			final Coordinate[] cs = new Coordinate[points.length + 1];
			for(int i=0;i<points.length;i++) {
				cs[i] = new Coordinate(points[i].x(), points[i].y());
			}
			// Close the linear ring by referencing the first point
			cs[cs.length-1] = new Coordinate(points[0].x(), points[0].y());

			final Geometry voronoi = gf.createPolygon(gf.createLinearRing(cs), null);

			final Geometry intersection = voronoi.intersection(circle);
			// The intersection may be empty or have several parts; all its coordinates are
			// flattened in order.
			final Coordinate[] coordinates = intersection.getCoordinates();
			final float[] xys = new float[2 * coordinates.length];
			for(int i=0; i<coordinates.length; i++) {
				xys[i*2]   = (float) coordinates[i].x;
				xys[i*2+1] = (float) coordinates[i].y;
			}
			
			return xys;
			
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Strict test: a vertex exactly on the circle counts as outside. The early per-axis returns
	 * skip the sum when one axis alone already exceeds radius squared.
	 */
	private static boolean pointInsideCircle(double centerX, double centerY, double radius2, Point_dt p)
	{
		double dx2 = Math.pow(centerX-p.x(), 2);	
		if(dx2 > radius2)
			return false;
		
		double dy2 = Math.pow(centerY-p.y(), 2);	
		if(dy2 > radius2)
			return false;
		
		return dx2 + dy2 < radius2;
	}
}
