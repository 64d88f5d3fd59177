/*
 * Collects all departures of a single transit route when the result is built. It sorts them with
 * the departure comparator into a fixed array that the settings panel reads. The result has no map
 * drawing and no child result objects. It rebuilds its query object from the stored route.
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class DeparturesQueryResult implements QueryResult {

	/**
	 * Package-visible so that the results panel can read the route and the sorted departures.
	 */
	final TransitRouteObject route;
	final DepartureInfo[] data;

	private final ViaModel model;

	public DeparturesQueryResult(ViaModel model, TransitRouteObject route) {
		this.model = model;
		this.route = route;

		// Every departure gets the same line and route taken from the route object. The entries
		// differ only in id and time.
		ArrayList<DepartureInfo> data = new ArrayList<>();
		for (Departure dep : route.getRoute().getDepartures()) {
			data.add(new DepartureInfo(route.getLine(), route.getRoute(), dep.getId(), dep.getDepartureTime()));
		}
		// The comparator ensures the array is in time order, with ties broken by line id and then
		// departure id.
		data.sort(new DepartureInfoComparator());
		this.data = data.toArray(new DepartureInfo[0]);
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// No visual display
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new DeparturesResultPanel(this, model);
	}

	@Override
	public String getName() {
		return "Departures of " + route.getLine().getId().toString() + " / " + route.getRoute().getId().toString();
	}

	@Override
	public QueryObject getQueryObject() {
		// Returns a new route object built from the same layer, line and route, not the stored
		// instance.
		return new TransitRouteObject(route.getTransitScheduleLayer(), route.getLine(), route.getRoute());
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		// Nothing
		return null;
	}

	@Override
	public void remove() {
		// Nothing
	}

}
