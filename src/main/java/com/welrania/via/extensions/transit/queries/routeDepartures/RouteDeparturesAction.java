/*
 * Menu action that turns a transit route selection into a departures listing. It is offered for
 * every query object, but only a route object produces a result; any other object yields null.
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class RouteDeparturesAction implements QueryObjectAction {

	private final ViaModel model;

	public RouteDeparturesAction(ViaModel model) {

		this.model = model;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		// Accepts every object, so the filtering happens in doAction.
		return true;
	}

	@Override
	public String getActionName() {
		return "List Departures";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		// Non-route objects fall through and yield null.
		if (object instanceof TransitRouteObject) {
			TransitRouteObject routeObject = (TransitRouteObject) object;
			return new DeparturesQueryResult(model, routeObject);
		}
		return null;
	}

}
