/*
 * Query action that gathers the stops behind a picked object and opens a window with their
 * transfer table, chart and settings panel. It accepts a single stop, a set of stops, a stop area
 * or a set of areas. It builds a StopTransfers from the scenario's transit data and shows the
 * window itself, returning null instead of a query result.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.queries.TransitAreaObject;
import com.welrania.via.extensions.transit.queries.TransitAreasObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.List;

public class StopTransfersAction implements QueryObjectAction {

	private final ViaModel model;
	private final Scenario scenario;

	public StopTransfersAction(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getActionName() {
		return "Transfers at Stop…";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		List<TransitStopFacility> stops = new ArrayList<>();
		TransitScheduleLayer layer = null;
		// The four kind checks are separate ifs, so an object matching more than one adds all
		// their stops and takes the layer from the last match.
		if (object instanceof TransitStopObject) {
			TransitStopObject stop = (TransitStopObject) object;
			layer = stop.getTransitScheduleLayer();
			stops.add(stop.getStopFacility());
		}
		if (object instanceof TransitStopsObject) {
			TransitStopsObject stopsObject = (TransitStopsObject) object;
			layer = stopsObject.getTransitScheduleLayer();
			stops.addAll(stopsObject.getStopFacilities());
		}
		if (object instanceof TransitAreaObject) {
			TransitAreaObject area = (TransitAreaObject) object;
			layer = area.getTransitScheduleLayer();
			stops.addAll(area.getStopArea().getStops());
		}
		if (object instanceof TransitAreasObject) {
			TransitAreasObject areas = (TransitAreasObject) object;
			layer = areas.getTransitScheduleLayer();
			for (StopArea area : areas.getStopAreas()) {
				stops.addAll(area.getStops());
			}
		}

		// The layer comes only from one of the four kinds above, and the StopTransfers constructor
		// reads its model for the settings panel.
		StopTransfers transfers = new StopTransfers(scenario.transit(), layer, stops);

		ChartInfoWindow iw = new ChartInfoWindow(model, "Transfers");
		iw.setGlobalSettings(transfers.getGlobalSettingsPanel());
		iw.setTable(transfers.getDataTable(), null);
		iw.setChart(transfers.getChart(), null);
		iw.setTitle("Transfers");
		iw.setVisible(true);
		return null;
	}

	/**
	 * The action is offered for every query object, and doAction decides by the object's kind what
	 * to collect.
	 */
	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}
}
