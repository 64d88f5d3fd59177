/*
 * Builds a Voronoi cell for each layer point that is active at a given time, by
 * Delaunay-triangulating the point positions, and stores one Shape per dataset index for getShape.
 * updateShapes decides whether a rebuild is needed, and createShapes then replaces the
 * triangulation and quadtree from scratch. Points at identical coordinates share one triangulation
 * vertex and therefore the same Shape object. The shape array is sized from the dataset at
 * construction, so every XyPoint.index() must stay below that size.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.algorithms.delaunay.Delaunay_Triangulation;
import com.welrania.utils.algorithms.delaunay.Point_dt;
import com.welrania.utils.algorithms.delaunay.Triangle_dt;
import com.welrania.utils.collections.IntSet;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.quadtree.QuadTree;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPointsCache;
import com.welrania.via.extensions.xyPlotter.layer.painters.VoronoiPainter;
import com.welrania.via.layers.AbstractLayer;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VoronoiData
{
    private static final Logger log = LogManager.getLogger(XyLayer.class);
	
	private final XyLayer xyLayer;
	private final XyDataset data;
	private final XyPointsCache cache;
	/**
	 * A null entry means no cell: the point is inactive at the current time, or no polygon could
	 * be built for it.
	 */
	private final Shape[] voronoiShapes;
	
	/**
	 * Both the triangulation and the quadtree are replaced on every createShapes call.
	 */
	Delaunay_Triangulation dt = new Delaunay_Triangulation();
	private QuadTree<IndexedPoint_dt> quadTree;
	
	public VoronoiData(XyLayer xyLayer, XyPointsCache cache)
	{
		this.xyLayer = xyLayer;
		this.data = xyLayer.getDataset();
		this.cache = cache;
		this.voronoiShapes = new Shape[data.size()];
	}
	
	public Shape getShape(int index)
	{
		return voronoiShapes[index];
	}

	/**
	 * Returns early when no point at this time uses a VoronoiPainter without a shape, even in
	 * time-dependent mode. Otherwise it rebuilds if the display is time-dependent, or if any
	 * cached point's shape disagrees with whether it is active at this time.
	 */
	void updateShapes(float time)
	{
		// Voronoi shapes only need to be computed, if there are any points
		// to be plotted with a Voronoi painter.
		boolean hasVoronoiPoints = false;
		for(final XyPoint pt : cache.points(time)) {
			SymbolPainter painter = this.cache.getPainter(pt.painterIndex);
			if(painter instanceof VoronoiPainter && voronoiShapes[pt.index()] == null) {
				hasVoronoiPoints = true;
				break;
			}
		}
		
		if(!hasVoronoiPoints) {
			return;
		}
		
		boolean needsUpdate = xyLayer.getDisplaySettingsData().isTimeDependent(); 
		
		if(!needsUpdate) {
			for(final XyPoint pt : cache.points()) {
				// The active interval is half-open: with startTime 2 and endTime 5, a point is
				// active at time 2 but not at time 5.
				if(time >= pt.startTime && time < pt.endTime) { 
					if(voronoiShapes[pt.index()] == null) {
						needsUpdate = true;
						break;
					}
				} else { 
					if(voronoiShapes[pt.index()] != null) {
						needsUpdate = true;
						break;
					}
				}
			}
		}
		
		if(needsUpdate) {
			createShapes(time);
		}
	}
	
	private void createShapes(float time)
	{
		dt = new Delaunay_Triangulation();

		final double minX, maxX, minY, maxY;
		
		// When the display cache has a target CRS, the box comes from its point coordinates;
		// otherwise the layer extent is used.
		if(xyLayer.getDisplayCache().getTargetCrs() != null) {
			final BoundingBoxCalculator bbc = new BoundingBoxCalculator();
			for(final XyPoint pt : xyLayer.getDisplayCache().points()) {
				bbc.addPoint(pt.x, pt.y);
			}
			
			minX = bbc.getMinX();
			maxX = bbc.getMaxX();
			minY = bbc.getMinY();
			maxY = bbc.getMaxY();
		} else {
			final AbstractLayer.Extent extent = xyLayer.getExtent();
			minX = extent.minX;
			maxX = extent.maxX;
			minY = extent.minY;
			maxY = extent.maxY;
		}

		// Add 10% surroundings to the Extent in either view
		final double dx = maxX - minX;
		final double dy = maxY - minY;
		
		// Example: minX 0 and maxX 100 give a box from -10 to 110. If all points share one x, dx
		// is 0 and no margin is added.
		double minX2 = minX - 0.10 * dx;
		double maxX2 = maxX + 0.10 * dx;
		double minY2 = minY - 0.10 * dy;
		double maxY2 = maxY + 0.10 * dy;
		
		quadTree = new QuadTree<>(minX2, minY2, maxX2, maxY2);
		for(final XyPoint pt : cache.points(time)) {
			if(!(time >= pt.startTime && time < pt.endTime)) {
				voronoiShapes[pt.index()] = null;
				continue;
			}

			final float x = pt.x, y = pt.y;
			IndexedPoint_dt p = quadTree.get(x, y);
			// get may return a point that is not exactly at (x, y), so the coordinates are
			// compared before the point is reused. Exact duplicates share one vertex and collect
			// all their indices.
			if(p == null || p.x() != x || p.y() != y) {
				p = new IndexedPoint_dt(x, y);
				quadTree.put(x, y, p);
				dt.insertPoint(p);
			}

			p.attachedXyPoints.add(pt.index());
		}

		// The corners of the enlarged extent are added as helper points without Voronoi shapes
		IndexedPoint_dt extentP = quadTree.get(minX2, minY2);
		// The coordinate check stops a corner from being inserted twice when a vertex already sits
		// exactly there.
		if((extentP == null) || extentP.x()!=minX2 || extentP.y()!=minY2) {
			IndexedPoint_dt p = new IndexedPoint_dt(minX2, minY2);
			quadTree.put(minX2, minY2, p);
			dt.insertPoint(p);
		}

		extentP = quadTree.get(minX2, maxY2);
		if((extentP == null) || extentP.x()!=minX2 || extentP.y()!=maxY2) {
			IndexedPoint_dt p = new IndexedPoint_dt(minX2, maxY2);
			quadTree.put(minX2, maxY2, p);
			dt.insertPoint(p);
		}

		extentP = quadTree.get(maxX2, minY2);
		if((extentP == null) || extentP.x()!=maxX2 || extentP.y()!=minY2) {
			IndexedPoint_dt p = new IndexedPoint_dt(maxX2, minY2);
			quadTree.put(maxX2, minY2, p);
			dt.insertPoint(p);
		}

		extentP = quadTree.get(maxX2, maxY2);
		if((extentP == null) || extentP.x()!=maxX2 || extentP.y()!=maxY2) {
			IndexedPoint_dt p = new IndexedPoint_dt(maxX2, maxY2);
			quadTree.put(maxX2, maxY2, p);
			dt.insertPoint(p);
		}

		int shapesCnt = 0;
		Iterator<Point_dt> pointsIter = dt.verticesIterator();
		while(pointsIter.hasNext()) {
			IndexedPoint_dt point = (IndexedPoint_dt) pointsIter.next();
			// Corners are recognised by coordinate equality, so a data point lying exactly on a
			// corner gets no shape either.
			if((point.x()==minX2 || point.x()==maxX2) &&
			   (point.y()==minY2 || point.y()==maxY2))
			{
				continue;
			}
			
			Triangle_dt triangle = dt.find(point);
			if(triangle == null) {
				continue;
			}
					
			try {
				float[] xys = null;
				Point_dt[] points = dt.calcVoronoiCell(triangle, point);
	
				if(xyLayer.limitVoronoiShapesCircular) {
					xys = VoronoiUtils.createCircularLimitedShapePoints(point.x(), point.y(), xyLayer.voronoiShapeRadius, points);
				} else {
					xys = VoronoiUtils.createShapePoints(points);
				}
				
				// null means the cell had fewer than three vertices, or the circular clipping
				// threw.
				if (xys == null) {
					continue;
				}
				
				Shape.Coordinates[] coordinates = new Shape.Coordinates[1];
				coordinates[0] = new Shape.Coordinates();
				coordinates[0].setCoordinates(xys);
				
				final Shape shape = new Shape(shapesCnt);
				shape.setCoordinates(coordinates);
				
				// Every dataset index attached to this vertex receives the same Shape instance.
				IntSet.IntIterator iter = point.attachedXyPoints.iterator();
				while(iter.hasNext()) {
					voronoiShapes[iter.next()] = shape;
				}
				
				shapesCnt += 1;
	
			} catch(NullPointerException npe) {
				if(triangle.p1() == null) {
					log.warn("P1 is null!");
					continue;
				}
				if(triangle.p2() == null) {
					log.warn("P2 is null!");
					continue;
				}
				if(triangle.p3() == null) {
					log.warn("P3 is null!");
					continue;
				}
				
				log.warn("NullPointerException for triangle " + triangle.p1().x() + "/" + triangle.p1().y()
								   + ", " + triangle.p2().x() + "/" + triangle.p2().y()
								   + ", " + triangle.p3().x() + "/" + triangle.p3().y());
			}
		}
	}
	
	/**
	 * A triangulation vertex that remembers which dataset indices lie at its coordinates, with z
	 * fixed at 0.
	 */
	private static class IndexedPoint_dt extends Point_dt
	{
		IntSet attachedXyPoints = new IntSet();
		
		IndexedPoint_dt(double x, double y) {
			this(x,y,0.0);
		}

		IndexedPoint_dt(double x, double y, double z) {
			super(x,y,z);
		}
	}
}
