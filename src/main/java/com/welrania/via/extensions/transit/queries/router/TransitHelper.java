/*
 * Draws the part of a transit route between two stops. It draws along network links when a network
 * and a network route are both present. Otherwise it joins the stop coordinates with straight
 * lines. One caller-supplied Coordinate is filled in for each point, so each point is produced
 * without allocating a new object.
 */
package com.welrania.via.extensions.transit.queries.router;

import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class TransitHelper {

	private TransitHelper() {
	}

	/**
	 * Picks link drawing or straight stop-to-stop lines, depending on whether network geometry is
	 * available.
	 */
	public static void drawTransitRoute(ViaDrawer drawer, TransitRoute route, TransitStopFacility fromStop,
			TransitStopFacility toStop, NetworkLayer network, CoordinateTransformation ct, Coordinate coord) {
		ViaPainter g = drawer.getPainter();
		NetworkRoute netRoute = route.getRoute();
		if (network != null && netRoute != null) {

			// The link sequence is the start link, then the middle links, then the end link, in
			// the order the vehicle travels.
			List<Id> routeLinks = new ArrayList<>();
			routeLinks.add(netRoute.getStartLinkId());
			routeLinks.addAll(netRoute.getLinkIds());
			routeLinks.add(netRoute.getEndLinkId());

			Iterator<Id> linkIter = routeLinks.iterator();
			Iterator<TransitRouteStop> stopIter = route.getStops().iterator();
			boolean drawLinks = false;
			// A route with no stops leaves stop null, so the loop never runs and nothing is drawn.
			TransitRouteStop stop = stopIter.hasNext() ? stopIter.next() : null;
			// Links and stops are walked in step, and the loop ends when either runs out. The
			// current link is drawn before it is checked against the stop. So the link of fromStop
			// is not drawn, and the link of toStop is drawn before the method returns.
			while (linkIter.hasNext() && stop != null) {
				TransitStopFacility f = stop.getStopFacility();
				Id stopLinkId = f.getLinkId();
				Id linkId = linkIter.next();
				if (drawLinks) {
					Link link = network.getLink(linkId);
					network.drawLink(drawer, link, 2, false);
				}
				// A stop counts as reached only when the current link is the link its facility is
				// attached to.
				if (linkId.equals(stopLinkId)) {
					if (f == toStop) {
						// We have reached the end point.
						return;
					}
					if (f == fromStop) {
						// We have reached the starting point.
						drawLinks = true;
					}
					// Advance stops to a link other than the current one
					while (stopIter.hasNext() && linkId.equals(stopLinkId)) {
						stop = stopIter.next();
						f = stop.getStopFacility();
						stopLinkId = f.getLinkId();
					}
				}
			}
		} else {
			// The painter is handed over as a PApplet, whose line method draws the straight
			// segments.
			drawTransitRoute(g, route, fromStop, toStop, ct, coord);
		}
	}

	/**
	 * Draws straight segments only after fromStop has been seen and stops at toStop. For stops A,
	 * B, C, D with fromStop B and toStop D, it draws B–C and C–D.
	 */
	private static void drawTransitRoute(PApplet g, TransitRoute route, TransitStopFacility fromStop,
			TransitStopFacility toStop, CoordinateTransformation ct, Coordinate coordinate) {
		boolean hasLastCoord = false;
		float lastCoordX = 0;
		float lastCoordY = 0;
		float thisCoordX = 0;
		float thisCoordY = 0;

		for (TransitRouteStop stop : route.getStops()) {

			if (hasLastCoord) {
				Coord coord = stop.getStopFacility().getCoord();
				transformIfNeeded(ct, coord.getX(), coord.getY(), coordinate);
				thisCoordX = (float) coordinate.x;
				thisCoordY = (float) coordinate.y;
				g.line(lastCoordX, lastCoordY, thisCoordX, thisCoordY);
				lastCoordX = thisCoordX;
				lastCoordY = thisCoordY;
			}

			if (stop.getStopFacility() == fromStop) {
				Coord lastCoord = stop.getStopFacility().getCoord();
				transformIfNeeded(ct, lastCoord.getX(), lastCoord.getY(), coordinate);
				lastCoordX = (float) coordinate.x;
				lastCoordY = (float) coordinate.y;
				hasLastCoord = true;
			}

			if (stop.getStopFacility() == toStop) {
				break;
			}
		}
	}

	/**
	 * Writes the raw coordinates into the given object, then reprojects them in place when a
	 * transformation exists. Callers read the result from that same object.
	 */
	private static Coordinate transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
		coord.x = x;
		coord.y = y;
		if (ct != null) {
			ct.reproject(x, y, coord);
		}
		return coord;
	}
}
