/*
 * Holds the outcome of a lines-on-link query. It draws the queried link, builds a table panel of
 * the matched routes, and exposes each route as a TransitRouteObject. The panel and the result
 * objects both use the same RouteInfo list as passed in, in its order.
 */
package com.welrania.via.extensions.transit.queries.linesOnLink;

import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.LinkedHashMap;
import java.util.List;

import processing.core.PApplet;

class RoutesQueryResult implements QueryResult {

	private final QueryObjectActionManager manager;
	private final NetworkLinkObject link;
	private final List<RouteInfo> infos;
	
	public RoutesQueryResult(QueryObjectActionManager manager, NetworkLinkObject link, List<RouteInfo> infos) {
		this.manager = manager;
		this.link = link;
		this.infos = infos;
	}

	@Override
	public void remove() {
	}


	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet painter = drawer.getPGraphics();
		// Line width is 3 divided by the zoom level, e.g. 1.5 at zoom 2; the stroke is orange
		// (255, 128, 0) with no fill.
		painter.strokeWeight(3f / drawer.getPainter().getZoomLevel());
		painter.noFill();
		painter.stroke(255, 128, 0);

		float offset = NetworkUtils.getAdjustedOffset(link.getLayer().getOffset(), false);
		link.getLink().displayWithDirection(drawer, link.getLayer().getCircleSize(), offset);
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new SettingsPanel(manager, link.getLink().getId().toString(), infos);
	}

	@Override
	public String getName() {
		return "Transit Lines on Link " + link.getLink().getId().toString();
	}

	@Override
	public QueryObject getQueryObject() {
		return link;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		// A null or empty route list yields null rather than an empty map.
		if (infos == null || infos.isEmpty())
			return null;
		
		LinkedHashMap<String, QueryObject> results = new LinkedHashMap<>();
		for (RouteInfo r : infos) {
			// Keys join line and route ids, e.g. line L1 and route R7 give "L1 / R7", in the
			// list's order.
			results.put(r.line.getId() + " / " + r.route.getId(), new TransitRouteObject(r.layer, r.line, r.route));
		}
		
		return results;
	}
}
