/*
 * Draws shape geometry and rectangles through the drawer's Processing graphics. In the coordinate
 * methods the first ring becomes the outer boundary, and every later ring is drawn as a contour,
 * that is a hole, inside the same shape. Each ring is a flat array of alternating x and y values.
 * When a CoordinateTransformation is given, each point is reprojected into the caller's
 * Coordinate, which is reused for every point, and a point whose reprojection throws a
 * RuntimeException is left out.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.shapeFile.data.Rect;
import com.welrania.via.extensions.shapeFile.data.Shape;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;

/**
 * Helper methods to paint shape coordinates and rectangles with a {@link ViaDrawer}.
 * 
 */
public final class ShapePainter {

	/**
	 * no public constructor
	 */
	private ShapePainter() {}
	
	/**
	 * Displays the given coordinates for the given drawer.
	 * @param drawer drawer to interface with
	 * @param cs	Coordinates to display
	 * @param close whether the shape should be closed
	 */
	public static void displayCoordinates(ViaDrawer drawer, Shape.Coordinates[] cs, boolean close) {

		PApplet painter = drawer.getPGraphics();
		painter.strokeJoin(PConstants.BEVEL);
		
		// the first shape defines the outer boundary
		boolean isInnerShape=false;
		
		painter.beginShape();
		
		for (Shape.Coordinates c : cs) {
			// Processing only accepts beginContour and endContour between beginShape and endShape.
			// So every ring after the first is wrapped in a contour here, while the outer ring is
			// not.
			if (isInnerShape) painter.beginContour();
			float[] xys = c.getCoordinates();

			int n = xys.length;
			// Steps by two because xys holds x0, y0, x1, y1, and so on.
			for (int i=0; i<n; i+=2) {
				painter.vertex(xys[i],xys[i+1]);
			}
			
			if (isInnerShape) painter.endContour();
			isInnerShape = true;
		}

		if (close) {
			painter.endShape(PConstants.CLOSE);
		} else {
			painter.endShape(PConstants.OPEN);
		}	
	}


	public static void displayCoordinates(ViaDrawer drawer,
										  Shape.Coordinates[] cs, 
										  boolean close,
										  CoordinateTransformation ct,
										  Coordinate coord) {

		PApplet painter = drawer.getPGraphics();
		painter.strokeJoin(PConstants.BEVEL);

		painter.beginShape();

		// the first shape defines the outer boundary
		boolean isInnerShape=false;

		for (Shape.Coordinates c : cs) {

			if (isInnerShape) painter.beginContour();
			
			float[] xys = c.getCoordinates();
			
			int n = xys.length;
			for (int i=0; i<n; i+=2) {
				if (ct != null) {
					// The catch covers a single vertex, so a failing point is skipped while the
					// shape's begin and end calls stay paired.
					try {
						ct.reproject(xys[i], xys[i+1], coord);
						painter.vertex((float) (coord.x),(float) (coord.y));
					} catch (RuntimeException e) {};
				} else {
					painter.vertex(xys[i],xys[i+1]);
				}
			}
			
			if (isInnerShape) painter.endContour();
			isInnerShape = true;			
		}

		if (close) {
			painter.endShape(PConstants.CLOSE);
		} else {
			painter.endShape(PConstants.OPEN);
		}	

	}

	/**
	 * Like displayCoordinates, but skips points that are not more than minDistance away from the
	 * last painted point in either direction. The last point of each ring is always painted.
	 */
	public static void displayCoordinatesOptimized(ViaDrawer drawer,
			Shape.Coordinates[] cs, boolean close,
			CoordinateTransformation ct, Coordinate coordinate, float minDistance) {
		PApplet painter = drawer.getPGraphics();
		painter.strokeJoin(PConstants.BEVEL);
		
		// the first shape defines the outer boundary
		boolean isInnerShape=false;
		
		painter.beginShape();
		
		for (Shape.Coordinates c : cs) {
			if (isInnerShape) painter.beginContour();
			
			// Starting at negative infinity makes the first point's distance infinite, so the
			// first point of each ring is drawn.
			float lastX = Float.NEGATIVE_INFINITY;
			float lastY = Float.NEGATIVE_INFINITY;
			
			float[] xys = c.getCoordinates();

			int n = xys.length;
			for (int i=0; i<n; i+=2) {
				float x = xys[i];
				float y = xys[i+1];
				// The last point of a ring is always drawn. Any other point is drawn only when its
				// x or y differs by more than minDistance from the last drawn point, and distances
				// are measured before reprojection, in source units. With minDistance 1, the
				// points (0,0), (0.5,0.2), (2,0.3) and (2.1,0.3) draw the first, skip the second,
				// draw the third, and draw the fourth because it is last.
				boolean paintIt = i + 2 == n;
				
				if (x < lastX) {
					if (lastX - x > minDistance) {
						paintIt = true;
					}
				} else if (x - lastX > minDistance) {
					paintIt = true;
				}
				if (y < lastY) {
					if (lastY - y > minDistance) {
						paintIt = true;
					}
				} else if (y - lastY > minDistance) {
					paintIt = true;
				}
				
				if (paintIt) {
					if (ct != null) {
						try {
							ct.reproject(x, y, coordinate);
							painter.vertex((float) (coordinate.x),(float) (coordinate.y));
						} catch (RuntimeException e) {};
					} else {
						painter.vertex(x, y);
					}
					lastX = x;
					lastY = y;
				}
			}
			
			if (isInnerShape) painter.endContour();
			isInnerShape = true;
		}

		if (close) {
			painter.endShape(PConstants.CLOSE);
		} else {
			painter.endShape(PConstants.OPEN);
		}	
		
	}


	public static void displayPatch(ViaDrawer drawer, Rect r) {
		
		PApplet painter = drawer.getPGraphics();
		painter.beginShape();
		// The corners go min/min, max/min, max/max, min/max, so the closed outline runs around the
		// rectangle without crossing itself.
		painter.vertex(r.minX,r.minY);
		painter.vertex(r.maxX,r.minY);
		painter.vertex(r.maxX,r.maxY);
		painter.vertex(r.minX,r.maxY);
		painter.endShape(PConstants.CLOSE);
	}


	public static void displayPatch(ViaDrawer drawer, Rect r,
										CoordinateTransformation ct, Coordinate coordinate) {

		if (ct == null) {
			displayPatch(drawer, r);
			return;
		}

		PApplet painter = drawer.getPGraphics();
		
		painter.beginShape();

		// If one corner fails to reproject, the remaining corners are skipped, but endShape still
		// runs after the catch.
		try {
			ct.reproject(r.minX, r.minY, coordinate);
			painter.vertex((float) (coordinate.x),(float) (coordinate.y));
			
			ct.reproject(r.maxX, r.minY, coordinate);
			painter.vertex((float) (coordinate.x),(float) (coordinate.y));
			
			ct.reproject(r.maxX, r.maxY, coordinate);
			painter.vertex((float) (coordinate.x),(float) (coordinate.y));
			
			ct.reproject(r.minX, r.maxY, coordinate);
			painter.vertex((float) (coordinate.x),(float) (coordinate.y));

		} catch (RuntimeException e) {};
		
		painter.endShape(PConstants.CLOSE);

	}
}
