/*
 * Finds the agents waiting at one stop for one line and route at a given time, and marks that stop
 * on the map. updateData scans the scenario's transit legs and refills the passenger list. The
 * constructor fills that list once, and the settings panel later reuses and refreshes it through
 * the same list object. display draws a ring around the stop, and getTransitRouteQueryObject maps
 * a vehicle assignment back to a route query object through a layer that shares this result's
 * schedule.
 */
package com.welrania.via.extensions.transit.queries.waitingPassengers;

import com.welrania.mistam.pt.analysis.VehicleAssignmentTracker;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class ListWaitingPassengersQueryResult implements QueryResult {
	private final ViaModel model;
	private final TransitScheduleLayer transitLayer;
	private final TransitStopObject stop;
	private final TransitRouteObject route;
	/**
	 * Shared with ListSettingsPanel and only ever cleared and refilled, never replaced, so the
	 * panel keeps seeing the current contents.
	 */
	private final List<Agent> passengers = new ArrayList<Agent>();
	private float time;
	private final VehicleAssignmentTracker.VehicleData currentAssignment = null;

	public ListWaitingPassengersQueryResult(final ViaModel model, final TransitScheduleLayer transitLayer,
			final TransitStopObject stop, final TransitRouteObject route, final float currentTime) {
		this.model = model;
		this.transitLayer = transitLayer;
		this.stop = stop;
		this.route = route;
		this.time = currentTime;

		updateData(currentTime);
	}

	/**
	 * A passenger counts as waiting when any leg boards at this stop on this line and route, and
	 * that leg has started but not yet boarded: startTime <= time <= boardingTime. For example, a
	 * leg with startTime 100 and boardingTime 160 matches at time 130 but not at 170.
	 */
	void updateData(final float time) {
		this.time = time;
		this.passengers.clear();

		final Scenario scenario = this.transitLayer.getScenario();
		final Id lineId = this.route.getLine().getId();
		final Id routeId = this.route.getRoute().getId();

		final Id stopId = this.stop.getStopFacility().getId();

		final Transit transit = scenario.transit();

		// A set, so an agent with several matching legs is listed once. Its iteration order, and
		// with it the list order, is not fixed.
		final Set<Id> passengerIds = new HashSet<Id>();

		for (final Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			final Id passengerId = e.getKey();

			for (final TransitLeg leg : e.getValue()) {
				if (stopId.equals(leg.getBoardingStopFacilityId(transit)) && leg.boardingTime >= time && leg.startTime <= time) {
					if (lineId.equals(leg.lineId) && routeId.equals(leg.routeId)) {
						passengerIds.add(passengerId);
					}
				}
			}
		}

		for (final Id passengerId : passengerIds) {
			final AgentImpl impl = scenario.agents().get(passengerId);
			this.passengers.add(impl);
		}
	}

	@Override
	public void display(final ViaDrawer drawer, final float time) {
		// Coordinates pass through unchanged unless both the base and the target CRS are known. In
		// that case they are reprojected and the painter is switched to the target CRS.
		CoordinateTransformation o = new IdentityTransformation();
		if ((drawer.getPainter().getBaseCrs() != null) && (drawer.getPainter().getTargetCrs() != null)) {
			o = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		final PApplet painter = drawer.getPGraphics();
		// Dividing by the zoom level keeps the ring's line width and diameter constant on screen;
		// at zoom 2 the weight is 1.5 and the diameter 7.5 in drawing units.
		painter.strokeWeight(3 / drawer.getPainter().getZoomLevel());
		painter.noFill();
		painter.stroke(255, 128, 0);

		final float size = 15 / drawer.getPainter().getZoomLevel();

		final Coord c = this.stop.getStopFacility().getCoord();
		if (o != null) {
			final Coordinate coordinate = new Coordinate(0, 0);
			o.reproject(c.getX(), c.getY(), coordinate);
			painter.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
		} else {
			painter.ellipse((float) c.getX(), (float) c.getY(), size, size);
		}
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new ListSettingsPanel(this, this.model, this.time, this.passengers);
	}

	@Override
	public String getName() {
		return "Passengers waiting at " + this.stop.getStopFacility().getId().toString() + " for " + this.route.getLine().getId() + " / " + this.route.getRoute().getId();
	}

	@Override
	public void remove() {}

	/**
	 * Returns the stop rather than the query object that created this result.
	 */
	@Override
	public QueryObject getQueryObject() {
		return this.stop;
	}

	VehicleAssignmentTracker.VehicleData getCurrentAssignment() {
		return this.currentAssignment;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	/**
	 * Looks up the assignment's line in this layer's schedule, then searches the model for a layer
	 * holding that very schedule instance. Returns null when no such layer exists.
	 */
	public QueryObject getTransitRouteQueryObject(final VehicleAssignmentTracker.VehicleData assignment) {
		final TransitSchedule schedule = this.transitLayer.getSchedule();
		final TransitLine line = schedule.getTransitLine(assignment.getLineId());

		// Retrieve TransitScheduleLayer to use for the UI
		TransitScheduleLayer layer = null;
		for (final TransitScheduleLayer l : this.model.getAllLayers(TransitScheduleLayer.class)) {
			if (l.getSchedule() == schedule) {
				layer = l;
				break;
			}
		}

		if (layer != null) {
			return new TransitRouteObject(layer, line, line.getRoute(assignment.getRouteId()));
		}
		return null;
	}
}
