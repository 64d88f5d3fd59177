/*
 * Feeds a trajectory's points to the inherited static point drawing. With location interpolation,
 * only the single point computed for the current time is drawn, and nothing is drawn when none is
 * returned. Otherwise every stored point is passed on.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

import java.awt.geom.Rectangle2D;

class TrajectoryPointDisplayVisitor extends StaticPointDisplayVisitor
{
	private final TrajectoryCache cache;
	
	
	TrajectoryPointDisplayVisitor(ViaDrawer drawer, XyLayer layer, float time, Rectangle2D renderedRectangle, TrajectoryCache cache)
	{
		super(drawer, layer, time, renderedRectangle, cache.labels, cache.painters);
		
		this.cache = cache;
	}

	
	void visit(Trajectory t)
	{
		if (cache.dataSettings.interpolateLocation)
		{
			XyPoint pt = cache.getCurrentPoint(t, time);
			if (pt != null)
			{
				visit(pt);
			}
		}
		else
		{
			// without interpolation every point is passed on; the point visit decides what is shown
			for (XyPoint pt : t.points())
			{
				visit(pt);
			}
		}
	}
}
