/*
 * Finds the agents riding a given transit vehicle at a given time and shows them. updateData
 * rebuilds the passenger list in place and looks up the vehicle's line and route assignment. That
 * same list object goes to the settings panel, so a refresh there sees the new contents. display
 * marks the vehicle position with an orange circle, and getTransitRouteQueryObject turns an
 * assignment into a route query object for the panel.
 */
package com.welrania.via.extensions.transit.queries.passengers;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.VehicleQueryObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

/**
 * A query that finds passengers of a TransitVehicle
 */
public class PassengersQueryResult implements QueryResult {

	private final ViaModel model;
	private final Scenario scenario;
	private final TransitScheduleLayer transitLayer;

	private final VehicleQueryObject vehicle;
	/**
	 * Created once and afterwards only cleared and refilled, since the settings panel keeps a
	 * reference to this list.
	 */
	private final List<Agent> passengers;
	/**
	 * Time of the last updateData call; the passenger list and the assignment reflect this time,
	 * not the time passed to display.
	 */
	private float time;
	private TransitAssignment currentAssignment = null;
	
	
	public PassengersQueryResult(ViaModel model, Scenario scenario, TransitScheduleLayer transitLayer, VehicleQueryObject vehicle, float currentTime) {
		this.model = model;
		this.scenario = scenario;
		this.transitLayer = transitLayer;
		this.vehicle = vehicle;
		
		this.passengers = new ArrayList<>();
		this.time = currentTime;
		updateData(currentTime);
	}
	
	void updateData(float time) {
		this.time = time;
		passengers.clear();
		
		Id vehicleId = vehicle.getVehicle().getId();
		if (vehicleId != null) {
			for (Agent ag : scenario.agents().values()) {
				Leg leg = ag.getLeg(time);
				
				if (leg != null) {
					// passenger is currently actually onboard
					Leg.VehicleUsage vu = findVehicleUsage(leg, vehicleId);
					// Onboard means the time lies within the usage's start and end, both ends
					// included. An agent with no leg at this time, or whose leg never uses this
					// vehicle, is left out.
					if (vu != null && time >= vu.getStartTime() && time <= vu.getEndTime()) {
						passengers.add(ag);
					}
				}
			}
		}
		
		// Rows and result keys then follow agent id order.
		passengers.sort((o1, o2) -> o1.getId().compareTo(o2.getId()));
		
		// retrieve data about assignment of vehicle (line and route id)
		currentAssignment =  scenario.transit().getTransitAssignmentForVehicle(vehicleId, time);
	}
	
	private Leg.VehicleUsage findVehicleUsage(Leg leg, Id vehicleId) {
		for (Leg.VehicleUsage vu : leg.getVehicleUsages()) {
			// Returns the first usage of this vehicle in the leg, or null if the leg never uses
			// it.
			if (vu.getVehicleId().equals(vehicleId))
				return vu;
		}
		return null;
	}

	private Coordinate transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
		// The coordinate gets the raw x and y first, so it passes through unchanged when ct is
		// null.
		coord.x = x;
		coord.y = y;
		if (ct != null) {
			ct.reproject(x, y, coord);
		}
		return coord;
	}
	
	@Override
	public void display(ViaDrawer drawer, float time) {
		CoordinateTransformation ct = new IdentityTransformation();
		Coordinate coordinate = new Coordinate(0, 0);
		
		// The identity transformation stays unless both base and target CRS are set; only then is
		// a reprojection built and the painter switched to the target CRS.
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null){
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		PApplet g = drawer.getPGraphics();
		float zoom = drawer.getPainter().getZoomLevel();
		
		g.strokeWeight(3f / zoom);
		g.noFill();
		// opaque orange
		g.stroke(0xFFFF8000);			
		
		// Uses the display time passed in, so the marker can move while the list still shows the
		// last update's time. Nothing is drawn when no position is found.
		FloatCoord pos = AgentUtils.getVehiclePosition(vehicle.getVehicle(), time, model.getDataManager().getDataSet(ScenarioDataset.class).getScenario(), 0);
		if (pos != null) {
			transformIfNeeded(ct, pos.x, pos.y, coordinate);
			// Circle diameter is 10 divided by zoom, e.g. 5 at zoom 2.
			g.ellipse((float) coordinate.x, (float) coordinate.y, 10f / zoom, 10f / zoom);
		}
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new SettingsPanel(this, model, time, passengers);
	}

	@Override
	public String getName() {
		return "Transit Passengers of " + vehicle.getVehicle().getId().toString();
	}

	@Override
	public QueryObject getQueryObject() {
		return vehicle;
	}
	
	TransitAssignment getCurrentAssignment() {
		return currentAssignment;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		LinkedHashMap<String, QueryObject> passengerObjects = new LinkedHashMap<>();
		for (Agent agent : passengers)
			passengerObjects.put(agent.getId().toString(), new AgentQueryObject(agent));
		
		return passengerObjects; 
	}

	@Override
	public void remove() {
	}

	public QueryObject getTransitRouteQueryObject(TransitAssignment assignment) {
		TransitSchedule schedule = transitLayer.getSchedule();
		// The line comes from this result's layer schedule. All TransitScheduleLayers in the model
		// are then searched for one holding that same schedule object, compared by identity. If
		// none is found, null is returned.
		TransitLine line = schedule.getTransitLine(assignment.lineId);
		
		// search for transit layer that has this schedule
		TransitScheduleLayer layer = null;
		for (TransitScheduleLayer l : model.getAllLayers(TransitScheduleLayer.class)) {
			if (l.getSchedule() == schedule) {
				layer = l;
				break;
			}
		}
		
		if (layer != null)
			return new TransitRouteObject(layer, line, line.getRoute(assignment.routeId));
		else
			return null;
	}

}
