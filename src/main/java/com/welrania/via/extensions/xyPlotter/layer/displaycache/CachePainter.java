/*
 * Draws an XY layer's cached lines and points for one frame. It picks a visitor from the runtime
 * type of each cache and runs that cache's region query over the rendered rectangle, passing the
 * drawer and the current time. Line caches are drawn before point caches, so points paint over
 * lines. Static points also get a thinner that weighs a node's element count against its pixel
 * area.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;

import java.awt.geom.Rectangle2D;

public class CachePainter {
	
	/**
	 * The type checks are independent, so a null or unmatched cache is not drawn.
	 */
	public static void display(XyPointsCache pointsCache, XyLinesCache linesCache, ViaDrawer drawer, float time, Rectangle2D r) {
		if(linesCache instanceof StaticLinesCoordinatesCache)
			displayStaticLines((StaticLinesCoordinatesCache)linesCache, drawer, time, r);
		if(linesCache instanceof TrajectoryLinesCoordinatesCache) 
			displayTrajectoryLines((TrajectoryLinesCoordinatesCache)linesCache, drawer, time, r);
		
		if(pointsCache instanceof StaticPointCache) 
			displayStaticPoints((StaticPointCache)pointsCache, drawer, time, r);
		
		if(pointsCache instanceof TrajectoryCache) 
			displayTrajectories((TrajectoryCache)pointsCache, drawer, time, r);
		
	}
	
	private static void displayStaticLines(StaticLinesCoordinatesCache cache, ViaDrawer drawer, float time, Rectangle2D r) {
		StaticLineDisplayVisitor visitor = new StaticLineDisplayVisitor(drawer, cache.layer, cache.dataSettings, time, r);
		cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor::visit);
	}

	private static void displayTrajectoryLines(TrajectoryLinesCoordinatesCache cache, ViaDrawer drawer, float time, Rectangle2D r) {
		TrajectoryLinesDisplayVisitor visitor = new TrajectoryLinesDisplayVisitor(drawer, cache.layer, time, cache);
		cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor::visit);
	}

	private static void displayStaticPoints(StaticPointCache cache, ViaDrawer drawer, float time, Rectangle2D r) {
		StaticPointDisplayVisitor visitor = new StaticPointDisplayVisitor(drawer, cache.layer, time, r, cache.labels, cache.painters);
		
		float zoomLevel = drawer.getPainter().getZoomLevel();
		// With screen coordinates the thinner gets a zoom of 1, so node bounds are used as pixel
		// lengths without rescaling.
		if(cache.displaySettings.coordinateType == XyDisplaySettingsData.CoordinateDisplay.SCREEN) 
			zoomLevel = 1;
		cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new ThinningFactorCalculator(zoomLevel), visitor::visit);
	}

	private static void displayTrajectories(TrajectoryCache cache, ViaDrawer drawer, float time, Rectangle2D r) {
		// The connecting-line pass runs only for grouped, time-dependent data with line type ALL
		// or CURRENT; the point pass always runs after it.
		if(cache.displaySettings.isGrouping() && cache.displaySettings.isTimeDependent() 
				&& (cache.displaySettings.drawLineType == XyDisplaySettingsData.DrawLineType.ALL || cache.displaySettings.drawLineType == XyDisplaySettingsData.DrawLineType.CURRENT) ){
			// Dividing the configured stroke by the zoom keeps it in screen units as zoom changes,
			// as the line visitor does with line widths.
			drawer.getPainter().strokeWeight(cache.displaySettings.drawLineStroke / drawer.getPainter().getZoomLevel());
			TrajectoryDisplayVisitor visitor = new TrajectoryDisplayVisitor(drawer, cache.layer, time, cache);
			cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor::visit);
		}
		TrajectoryPointDisplayVisitor visitor = new TrajectoryPointDisplayVisitor(drawer, cache.layer, time, r, cache);
		cache.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), visitor::visit);
	}
	

	
	// thins out quadrants whose element count is high compared to their on-screen pixel area
	private static class ThinningFactorCalculator implements VisualIntQuadTree.Thinner{

		final double zoomLevel;
		
		public ThinningFactorCalculator(double zoomLevel) {
			this.zoomLevel = zoomLevel;
		}
		
		/**
		 * Bounds are scaled to pixels, and a zero width or height is widened by one so a
		 * point-sized node still has area. Under 64 pixels the factor is count/area; otherwise it
		 * is count/(2*area) once the count exceeds twice the area, and never below 1. At zoom 0.5,
		 * a 0..10 by 0..10 node is 25 pixels, so 100 elements give 4. At zoom 1, a 20 by 20 node
		 * with 2000 elements gives floor(2000/800)=2.
		 */
		@Override
		public int getThinningFactor(VisualIntQuadTree.Rect bounds, int elementCount) {
			double minX = zoomLevel * bounds.minX;
			double minY = zoomLevel * bounds.minY;
			double maxX = zoomLevel * bounds.maxX;
			double maxY = zoomLevel * bounds.maxY;
			
			if(minX == maxX) {
				minX = minX - 1;
			}
			
			if(minY == maxY) {
				minY = minY - 1;
			}

			double pixelCount = (maxX - minX) * (maxY - minY);
			int factor = 1;
			if(pixelCount < 64) {
				factor = (int)Math.floor(elementCount / pixelCount);
			}else if((2 * pixelCount) < elementCount) {
				factor = (int)Math.floor(elementCount / (2 * pixelCount));
			}else{
				factor = 1;
			}
			if(factor < 1) {
				factor = 1;
			}
			return factor;
		}
		
	}
}
