/*
 * Groups transit stop facilities into stop areas by position. Each facility is compared with the
 * area the quad tree returns for its coordinate and joins that area when it lies within the
 * configured tolerance; otherwise it starts a new area at its own coordinate. The tree covers the
 * layer's extent, read once in the constructor, and keeps its areas across calls.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.quadtree.QuadTree;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.layers.AbstractLayer;

public class CoordinateStopAreaProvider implements StopAreaProvider {

	private final double tolerance;

	private final QuadTree<StopArea> qt;

	public CoordinateStopAreaProvider(final TransitScheduleLayer layer) {
		final TransitScheduleDisplaySettingsData data = layer.getDisplaySettingsData();
		this.tolerance = data.getStopAreaCoordinateTolerance();

		AbstractLayer.Extent extent = layer.getExtent();
		this.qt = new QuadTree<StopArea>(extent.minX, extent.minY, extent.maxX, extent.maxY);
	}

	@Override
	public StopArea getStopArea(final TransitStopFacility f) {

		StopArea area = this.qt.get(f.getCoord().getX(),f.getCoord().getY());
		if (area == null) {
			area = new StopArea();
			// An area stays at its first facility's coordinate; members that join later never move
			// it.
			area.setX(f.getCoord().getX());
			area.setY(f.getCoord().getY());
			area.getStops().add(f);
			qt.put(area.getX(),area.getY(),area);
			return area;
		}
		// Example: with tolerance 50, a facility 30 from the area's position joins it, while one
		// 80 away starts a second area.
		double dist = CoordUtils.calcDistance(f.getCoord().getX(),f.getCoord().getY(),area.getX(),area.getY());
		if (dist <= this.tolerance) {
			area.getStops().add(f);
			return area;
		} else {
			area = new StopArea();
			area.setX(f.getCoord().getX());
			area.setY(f.getCoord().getY());
			area.getStops().add(f);
			qt.put(area.getX(),area.getY(),area);
			return area;
		}

	}

}
