/*
 * Query result for a set of transit lines found by a query string; it draws nothing, removes
 * nothing and keeps no style. Its settings panel lists the lines, and getResultObjects exposes
 * each route of each line as a TransitRouteObject keyed by line and route id. The layer, schedule,
 * lines and model are package-visible so TransitLinesDetailPanel can read them.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

import java.util.LinkedHashMap;
import java.util.List;

public class TransitLinesDetail implements QueryResult, WithStyles {

	final TransitScheduleLayer layer;
	final TransitSchedule schedule;
	final List<TransitLine> lines;
	final ViaModel model;
	private final String query;

	public TransitLinesDetail(TransitScheduleLayer layer, String query, List<TransitLine> lines, ViaModel model) {
		super();
		this.layer = layer;
		// The schedule is taken from the layer once, at construction.
		this.schedule = layer.getSchedule();
		this.query = query;
		this.lines = lines;
		this.model = model;
	}

	@Override
	public void remove() {
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new TransitLinesDetailPanel(this);
	}

	@Override
	public String getName() {
		return "Line " + query;
	}

	@Override
	public QueryObject getQueryObject() {
		return null;
	}
	
	/**
	 * Keys have the form "lineId / routeId" and follow line order, then route order, because a
	 * LinkedHashMap keeps insertion order; a repeated key keeps its first position but takes the
	 * later route object.
	 */
	@Override
	public LinkedHashMap<String,QueryObject> getResultObjects() {
		LinkedHashMap<String,QueryObject> objects = new LinkedHashMap<>();
		for (TransitLine line : lines) {
			for (TransitRoute route : line.getRoutes()) {
				String name = line.getId() + " / " + route.getId();
				objects.put(name, new TransitRouteObject(layer, line, route));
			}
		}
		return objects;
	}

	@Override
	public void saveStyle(Group style) {
	}

	@Override
	public void loadStyle(Group style) {
	}

}
