/*
 * Query action that opens a TransitLineDetail for the line of a TransitRouteObject, with that
 * route preselected.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class TransitRouteAction implements QueryObjectAction {

	private final ViaModel model;

	public TransitRouteAction(ViaModel model) {
		this.model = model;
	}

	/**
	 * Reports every object as supported, but doAction returns a result only for a
	 * TransitRouteObject and null for anything else.
	 */
	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}

	@Override
	public String getActionName() {
		return "Show Route Details";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof TransitRouteObject) {
			TransitRouteObject r = (TransitRouteObject) object;
			TransitLineDetail detail = new TransitLineDetail(r.getTransitScheduleLayer(), r.getLine(), model);
			// Presets the route so the detail starts with it selected.
			detail.setSelectedRoute(r.getRoute());
			return detail;
		}
		return null;
	}

}
