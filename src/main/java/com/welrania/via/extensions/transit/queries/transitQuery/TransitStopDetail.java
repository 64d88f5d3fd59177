/*
 * Builds the detail result for one or more selected transit stops: departure and arrival tables,
 * the routes and stops they connect to, and boarding and alighting counts, and draws them on the
 * map. The constructor fills the two tables once, either from planned route offsets added to each
 * route departure or, when the scenario holds per-vehicle transit assignments, from the recorded
 * stop times. updateLineRoutes keeps the routes that serve a selected stop within the time range
 * and derives reachable stops, network links and stop-to-stop connections, which display then
 * draws. updateStatistics walks passengers' transit legs and counts trip starts, ends and
 * transfers at the selected stops.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.layers.network.Link;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class TransitStopDetail extends TransitDetail
{

	/**
	 * Selected stops in selection order; getName, getQueryObject and display all read it, and
	 * getName takes its first element.
	 */
	private final List<TransitStopFacility> stops;
	/**
	 * Every stop on a served route, selected stops included; stays null until updateLineRoutes
	 * runs, and until then display draws none of them.
	 */
	private Set<TransitStopFacility> reachableStops = null;
	/**
	 * Directed edges between consecutive stops of served routes, merged across routes; display
	 * draws them as straight lines only when no network links were found.
	 */
	private Map<TransitStopFacility, Set<TransitStopFacility>> servedConnections = null;
	private boolean showDirection = false;
	private float linkWidth = 3f;
	/**
	 * Coordinate system of the network that servedLinks were looked up in; when the network
	 * reports a different one, display looks the links up again by id.
	 */
	private Preferences.KnownCrs targetCrs = null;

	public TransitStopDetail(TransitScheduleLayer layer, List<TransitStopFacility> stops, ViaModel model)
	{
		super(layer, model);
		this.stops = stops;
		// Both tables are computed here from the schedule and scenario.
		departureData = getDepartureData();
		arrivalData = getArrivalData();
	}

	@Override
	DepartureInfo[] getDepartureData()
	{
		TransitSchedule schedule = this.schedule;
		ArrayList<DepartureInfo> data = new ArrayList<>();
		Set<Id> stopIds = new HashSet<>();
		for (TransitStopFacility stop : stops) {
			stopIds.add(stop.getId());
		}
		// Line id mapped to the ids of its routes that stop at a selected stop at least once.
		Map<Id, List<Id>> linesRoutesServingStops = new HashMap<>();
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop s : route.getStops()) {
					// A route serving several selected stops is added once; the no-assignment
					// branch then visits each of its selected stops.
					if (stops.contains(s.getStopFacility())) {
						List<Id> routesServingStops = linesRoutesServingStops.computeIfAbsent(line.getId(),
								k -> new ArrayList<>(4));
						routesServingStops.add(route.getId());
						break;
					}
				}
			}
		}
		List<Id> emptyList = Collections.emptyList();
		Transit transit = layer.getScenario().transit();
		// Without assignments, each time is a route departure plus the stop's planned offset:
		// departures 28800 and 30600 with offset 300 give 29100 and 30900.
		if (transit.getTransitAssignmentsPerVehicle().isEmpty()) {
			for (Map.Entry<Id, List<Id>> e : linesRoutesServingStops.entrySet()) {
				Id lineId = e.getKey();
				TransitLine line = schedule.getTransitLine(lineId);
				for (Id routeId : e.getValue()) {
					TransitRoute route = line.getRoute(routeId);
					List<TransitRouteStop> routeStops = route.getStops();
					// Rows are labelled by the route's last stop, by name or by id when the name
					// is null.
					TransitRouteStop lastStop = routeStops.get(routeStops.size() - 1);
					String destination = lastStop.getStopFacility().getName() == null
							? lastStop.getStopFacility().getId().toString()
							: lastStop.getStopFacility().getName();
					int n = routeStops.size() - 1;
					// Stops before the last index: a vehicle's final stop never yields a
					// departure.
					for (int i = 0; i < n; i++) {
						TransitRouteStop stop = routeStops.get(i);
						double offset = stop.getDepartureOffset();
						// Stops whose departure offset is undefined yield no rows.
						if (!Time.isUndefinedtime(offset)
								&& stopIds.contains(stop.getStopFacility().getId())) {
							for (Departure d : route.getDepartures()) {
								data.add(new DepartureInfo(line, route, destination,
										d.getDepartureTime() + offset));
							}
						}
					}
				}
			}
		} else {
			// With assignments, each vehicle's recorded departure time is used, for assignments
			// whose line and route were found above.
			for (List<TransitAssignment> assignments : transit.getTransitAssignmentsPerVehicle().values()) {
				for (TransitAssignment assignment : assignments) {
					// Lines serving no selected stop map to the shared empty list, so contains is
					// false and the assignment is skipped.
					if (linesRoutesServingStops
							.computeIfAbsent(assignment.lineId, k -> emptyList).contains(assignment.routeId)) {
						TransitLine line = schedule.getTransitLine(assignment.lineId);
						TransitRoute route = line.getRoute(assignment.routeId);
						TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
						String destination = lastStop.getStopFacility().getName() == null
								? lastStop.getStopFacility().getId().toString()
								: lastStop.getStopFacility().getName();
						List<TransitStopData> stopData = assignment.stopData;
						for (int i = 0; i < stopData.size() - 1; i++) {
							TransitStopData d = stopData.get(i);
							if (stopIds.contains(d.stopFacilityId)) {
								data.add(new DepartureInfo(line, route, destination, d.departureTime));
							}
						}
					}
				}
			}
		}
		// Rows are built grouped by route or vehicle, so sorting is needed to interleave them.
		data.sort(new DepartureInfoComparator());
		return data.toArray(new DepartureInfo[0]);
	}

	@Override
	DepartureInfo[] getArrivalData()
	{
		// Mirrors getDepartureData with arrival offsets and times, rows labelled by the route's
		// first stop.
		TransitSchedule schedule = this.schedule;
		ArrayList<DepartureInfo> data = new ArrayList<>();
		Set<Id> stopIds = new HashSet<>();
		for (TransitStopFacility stop : stops) {
			stopIds.add(stop.getId());
		}
		Map<Id, List<Id>> linesRoutesServingStops = new HashMap<>();
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop s : route.getStops()) {
					if (stops.contains(s.getStopFacility())) {
						List<Id> routesServingStops = linesRoutesServingStops.computeIfAbsent(line.getId(),
								k -> new ArrayList<>(4));
						routesServingStops.add(route.getId());
						break;
					}
				}
			}
		}
		List<Id> emptyList = Collections.emptyList();
		Transit transit = layer.getScenario().transit();
		if (transit.getTransitAssignmentsPerVehicle().isEmpty()) {
			for (Map.Entry<Id, List<Id>> e : linesRoutesServingStops.entrySet()) {
				Id lineId = e.getKey();
				TransitLine line = schedule.getTransitLine(lineId);
				for (Id routeId : e.getValue()) {
					TransitRoute route = line.getRoute(routeId);
					List<TransitRouteStop> routeStops = route.getStops();
					TransitRouteStop firstStop = routeStops.get(0);
					String origin = firstStop.getStopFacility().getName() == null
							? firstStop.getStopFacility().getId().toString()
							: firstStop.getStopFacility().getName();
					int n = routeStops.size();
					// Starts at index 1, so a route's first stop never yields an arrival.
					for (int i = 1; i < n; i++) {
						TransitRouteStop stop = routeStops.get(i);
						double offset = stop.getArrivalOffset();
						if (!Time.isUndefinedtime(offset)
								&& stopIds.contains(stop.getStopFacility().getId())) {
							for (Departure d : route.getDepartures()) {
								data.add(new DepartureInfo(line, route, origin,
										d.getDepartureTime() + offset));
							}
						}
					}
				}
			}
		} else {
			for (List<TransitAssignment> assignments : transit.getTransitAssignmentsPerVehicle().values()) {
				for (TransitAssignment assignment : assignments) {
					if (linesRoutesServingStops
							.computeIfAbsent(assignment.lineId, k -> emptyList).contains(assignment.routeId)) {
						TransitLine line = schedule.getTransitLine(assignment.lineId);
						TransitRoute route = line.getRoute(assignment.routeId);
						TransitRouteStop firstStop = route.getStops().get(0);
						String origin = firstStop.getStopFacility().getName() == null
								? firstStop.getStopFacility().getId().toString()
								: firstStop.getStopFacility().getName();
						List<TransitStopData> stopData = assignment.stopData;
						// The first recorded stop is skipped here as well.
						for (int i = 1; i < stopData.size(); i++) {
							TransitStopData d = stopData.get(i);
							if (stopIds.contains(d.stopFacilityId)) {
								data.add(new DepartureInfo(line, route, origin, d.arrivalTime));
							}
						}
					}
				}
			}
		}
		data.sort(new DepartureInfoComparator());
		return data.toArray(new DepartureInfo[0]);
	}

	/**
	 * Writes x and y into the reused coord and, with a non-null transformation, reprojects it in
	 * place; it returns that same object, so a caller must copy the values before the next call.
	 */
	private Coordinate transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord)
	{
		coord.x = x;
		coord.y = y;
		if (ct != null) {
			ct.reproject(x, y, coord);
		}
		return coord;
	}

	@Override
	public void display(ViaDrawer drawer, float time)
	{
		// Identity unless the painter has both a base and a target CRS, in which case stop
		// coordinates are reprojected from base to target.
		CoordinateTransformation o = new IdentityTransformation();
		Coordinate coordinate = new Coordinate(0, 0);
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			o = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}
		// When the network's CRS changes, each served link is replaced by the current network's
		// link with the same id so that the current link objects are drawn.
		if (network != null && targetCrs != network.getUsedCrs()) {
			targetCrs = network.getUsedCrs();
			if (servedLinks != null) {
				Set<Link> newLinks = new HashSet<>();
				for (Link link : servedLinks) {
					newLinks.add(network.getLink(link.getId()));
				}
				servedLinks = newLinks;
			}
		}
		PApplet g = drawer.getPGraphics();
		// Marker size shrinks as zoom grows, so at zoom 3 a marker is 5 units wide.
		float size = 15f / drawer.getPainter().getZoomLevel();
		if (showLines) {
			g.noFill();
			g.stroke(linesColor);
			g.strokeWeight(3 / drawer.getPainter().getZoomLevel());
			// Network links are drawn when route geometry was found; otherwise stops are joined by
			// straight lines.
			if (servedLinks != null && !servedLinks.isEmpty()) {
				for (Link link : servedLinks) {
					network.drawLink(drawer, link, linkWidth, showDirection);
				}
			} else if (servedConnections != null) {
				for (Map.Entry<TransitStopFacility, Set<TransitStopFacility>> e : servedConnections.entrySet()) {
					TransitStopFacility fromStop = e.getKey();
					transformIfNeeded(o, fromStop.getCoord().getX(),
							fromStop.getCoord().getY(), coordinate);
					// The start point is copied out before the inner loop overwrites the shared
					// coordinate.
					float fromX = (float) coordinate.x;
					float fromY = (float) coordinate.y;
					for (TransitStopFacility toStop : e.getValue()) {
						transformIfNeeded(o, toStop.getCoord().getX(),
								toStop.getCoord().getY(), coordinate);
						float toX = (float) coordinate.x;
						float toY = (float) coordinate.y;
						g.line(fromX, fromY, toX, toY);
					}
				}
			}
		}
		if (showStops && reachableStops != null) {
			g.fill(stopsColor);
			g.noStroke();
			for (TransitStopFacility stop : reachableStops) {
				Coord c = stop.getCoord();
				transformIfNeeded(o, c.getX(), c.getY(), coordinate);
				g.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
			}
		}
		// Selected stops are drawn last as outlined circles, on top of lines and reachable stops.
		g.strokeWeight(3 / drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(stopColor);
		for (TransitStopFacility stop : stops) {
			Coord c = stop.getCoord();
			transformIfNeeded(o, c.getX(), c.getY(), coordinate);
			g.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
		}
		updateTimeBasedValues(time);
		// Panel refreshes are posted to the Swing event thread rather than run inline in display.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override public void run()
			{
				for (ResultsPanel panel : panels) {
					panel.updateValues();
				}
			}
		});
	}

	@Override
	public String getName()
	{
		if (stops.size() == 1) {
			return "Stop " + TransitUtils.getStopAsString(stops.get(0));
		} else {
			// With several stops only the first is named, followed by an ellipsis.
			return "Stops " + TransitUtils.getStopAsString(stops.get(0)) + "…";
		}
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel()
	{
		ResultsPanel panel = new ResultsPanel(model.getQueryManager(), this, stops, null);
		// Kept in panels so that display can refresh its values later.
		panels.add(panel);
		return panel;
	}

	@Override
	public QueryObject getQueryObject()
	{
		if (stops.size() == 1) {
			return new TransitStopObject(layer, stops.get(0));
		} else {
			return new TransitStopsObject(layer, stops);
		}
	}

	@Override
	Set<Id> getTransitStopFacilityIds()
	{
		// Keeps selection order and drops duplicate ids.
		Set<Id> set = new LinkedHashSet<>();
		for (TransitStopFacility stop : this.stops) {
			set.add(stop.getId());
		}
		return set;
	}

	@Override
	void updateLineRoutes()
	{
		// A route is kept if any selected stop on it passes isServedInTimeRange; break adds it at
		// most once.
		List<StopInfo> servingLines = new ArrayList<>();
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop rs : route.getStops()) {
					if (stops.contains(rs.getStopFacility()) && isServedInTimeRange(route, rs)) {
						servingLines.add(new StopInfo(layer, line, route));
						break;
					}
				}
			}
		}
		this.servedLines = servingLines;
		// This local set shadows the stops field and collects every stop of every kept route.
		Set<TransitStopFacility> stops = new HashSet<>();
		for (StopInfo si : this.servedLines) {
			for (TransitRouteStop s : si.route.getStops()) {
				stops.add(s.getStopFacility());
			}
		}
		this.reachableStops = stops;
		Set<Link> links = new HashSet<>();
		Map<TransitStopFacility, Set<TransitStopFacility>> connections = new HashMap<>();
		for (StopInfo info : this.servedLines) {
			NetworkRoute route = info.route.getRoute();
			// The start link, the intermediate links and the end link are added; ids absent from
			// the network are skipped, and the set removes repeats.
			if (route != null && network != null) {
				Link link;
				link = network.getLink(route.getStartLinkId());
				if (link != null) {
					links.add(link);
				}
				for (Id linkId : route.getLinkIds()) {
					link = network.getLink(linkId);
					if (link != null) {
						links.add(link);
					}
				}
				link = network.getLink(route.getEndLinkId());
				if (link != null) {
					links.add(link);
				}
			}
			TransitRouteStop prevStop = null;
			// Each pair of consecutive stops adds a directed edge from the earlier stop to the
			// later one.
			for (TransitRouteStop stop : info.route.getStops()) {
				if (prevStop != null) {
					Set<TransitStopFacility> set = connections.computeIfAbsent(prevStop.getStopFacility(),
							(k) -> new HashSet<>());
					set.add(stop.getStopFacility());
				}
				prevStop = stop;
			}
		}
		this.servedLinks = links;
		this.servedConnections = connections;
	}

	@Override
	void updateStatistics()
	{
		// Six counters filled by handleTransfer through the STATS_IDX_ indices.
		int[] values = new int[6];
		Transit transit = layer.getScenario().transit();
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			TransitLeg prevLeg = null;
			for (TransitLeg leg : e.getValue()) {
				// Legs are split into trips; a new trip first closes the previous one with a null
				// next leg. For legs L1 then L2 in one trip, the calls are (null, L1), (L1, L2)
				// and finally (L2, null). A call with both legs null counts nothing, because both
				// stop ids are null.
				if (com.welrania.via.data.scenario.TransitUtils.isNewTrip(prevLeg, leg)) {
					handleTransfer(prevLeg, null, values, transit);
					prevLeg = null;
				}
				handleTransfer(prevLeg, leg, values, transit);
				prevLeg = leg;
			}
			if (prevLeg != null) {
				handleTransfer(prevLeg, null, values, transit);
			}
		}
		this.statsValues = values;
	}

	/**
	 * A stop counts an alighting when fromLeg ends there within [fromTime, toTime): as a trip end
	 * if no leg follows, same-stop if the next leg boards there, else other-stop. Boardings are
	 * counted the same way from toLeg. When leaving selected stop S1 and boarding at selected stop
	 * S2, LEAVE_OTHERSTOP and BOARD_OTHERSTOP each gain one.
	 */
	private void handleTransfer(TransitLeg fromLeg, TransitLeg toLeg, int[] values, Transit transit)
	{
		double fromTime = getFromTime();
		double toTime = getToTime();
		float exitTime = fromLeg == null ? Float.NaN : fromLeg.endTime;
		float enterTime = toLeg == null ? Float.NaN : toLeg.boardingTime;
		Id exitStopId = fromLeg == null ? null : fromLeg.getLeavingStopFacilityId(transit);
		Id enterStopId = toLeg == null ? null : toLeg.getBoardingStopFacilityId(transit);
		for (TransitStopFacility stop : stops) {
			Id stopId = stop.getId();
			if (stopId.equals(exitStopId)) {
				if (exitTime >= fromTime && exitTime < toTime) {
					if (enterStopId == null) {
						values[STATS_IDX_END]++;
					} else if (stopId.equals(enterStopId)) {
						values[STATS_IDX_LEAVE_SAMESTOP]++;
					} else {
						values[STATS_IDX_LEAVE_OTHERSTOP]++;
					}
				}
			}
			if (stopId.equals(enterStopId)) {
				if (enterTime >= fromTime && enterTime < toTime) {
					if (exitStopId == null) {
						values[STATS_IDX_START]++;
					} else if (stopId.equals(exitStopId)) {
						values[STATS_IDX_BOARD_SAMESTOP]++;
					} else {
						values[STATS_IDX_BOARD_OTHERSTOP]++;
					}
				}
			}
		}
	}

}
