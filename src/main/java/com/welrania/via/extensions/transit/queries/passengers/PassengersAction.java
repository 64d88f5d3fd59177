/*
 * Offers the passengers query for vehicles that the scenario's transit data marks as transit
 * vehicles. isSupported and doAction make the same check on the vehicle id. doAction then passes
 * the model's current time to a new PassengersQueryResult, which gathers the passengers at that
 * moment.
 */
package com.welrania.via.extensions.transit.queries.passengers;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.VehicleQueryObject;

/**
 * A query that finds passengers of a TransitVehicle
 */
public class PassengersAction implements QueryObjectAction {

	private final ViaModel model;
	private final Scenario scenario;
	private final TransitScheduleLayer layer;
	
	public PassengersAction(ViaModel model, Scenario scenario, TransitScheduleLayer layer) {
		this.model = model;
		this.scenario = scenario;
		this.layer = layer;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		// Only VehicleQueryObject instances can pass; any other object returns false below.
		if (object instanceof VehicleQueryObject) {
			VehicleQueryObject vehicle = (VehicleQueryObject) object;
			float time = model.timeModel().getCurrentTime();
			
			return TransitUtils.isTransitVehicle(scenario.transit(), vehicle.getVehicle().getId());
		}
		
		return false;
	}

	@Override
	public String getActionName() {
		return "Transit Passengers";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof VehicleQueryObject) {
			VehicleQueryObject vehicle = (VehicleQueryObject) object;
			float time = model.timeModel().getCurrentTime();
			
			Transit transit = scenario.transit();

			// A vehicle that fails the transit check gets null, just as a non-vehicle object does.
			if (TransitUtils.isTransitVehicle(transit, vehicle.getVehicle().getId()))
				return new PassengersQueryResult(model, scenario, layer, vehicle, time);
		}
		return null;
	}

}
