/*
 * Builds transit details for one or more stop areas and draws them on the map. The constructor
 * computes departure and arrival boards once, covering every route stop whose facility belongs to
 * any of the areas. updateLineRoutes fills the served routes, the areas they reach, their network
 * links and the area-to-area connections. updateStatistics counts boardings and alightings at
 * these areas from the scenario's transit legs within the time range. display draws either links
 * or straight connections, then reachable and selected areas, and refreshes registered result
 * panels on the Swing queue. Fields such as schedule, layer, network, servedLines, servedLinks,
 * panels and statsValues are inherited from TransitDetail and shared with it.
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
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.queries.TransitAreaObject;
import com.welrania.via.extensions.transit.queries.TransitAreasObject;
import com.welrania.via.layers.network.Link;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class TransitAreaDetail extends TransitDetail {

    /**
     * Must hold at least one area, since getName and getQueryObject read the first element.
     */
    private final List<StopArea> areas;
    /**
     * Both stay null until updateLineRoutes runs, and display skips them while they are null.
     */
    private Set<StopArea> reachableAreas = null;
    private Map<StopArea, Set<StopArea>> servedConnections = null;
    private boolean showDirection = false;
    private float linkWidth = 3;
    /**
     * Last CRS the network was seen using; a change triggers re-resolving servedLinks by id in
     * display.
     */
    private Preferences.KnownCrs targetCrs = null;

    TransitAreaDetail(TransitScheduleLayer schedule, List<StopArea> areas, ViaModel model) {
        super(schedule, model);
        this.areas = areas;
        // Both boards are computed once here and not rebuilt later by this class.
        departureData = getDepartureData();
        arrivalData = getArrivalData();
    }

    @Override
    DepartureInfo[] getDepartureData() {
        TransitSchedule schedule = this.schedule;
        ArrayList<DepartureInfo> data = new ArrayList<>();
        // Union of the stop facilities of all areas, so a facility shared by two areas counts
        // once.
        Set<TransitStopFacility> set = new HashSet<>();
        for (StopArea area : areas) {
            set.addAll(area.getStops());
        }
        for (TransitLine line : schedule.getTransitLines()) {
            for (TransitRoute route : line.getRoutes()) {
                for (TransitRouteStop s : route.getStops()) {
                    // Stops without a defined departure offset give no departures.
                    if (set.contains(s.getStopFacility()) && !Time.isUndefinedtime(s.getDepartureOffset())) {
                        TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
                        // The last stop is skipped by identity because nothing departs onward from
                        // it; the destination is the last stop's name, or its id when the name is
                        // null.
                        if (s != lastStop) {
                            String destination = lastStop.getStopFacility().getName() == null
                                            ? lastStop.getStopFacility().getId().toString()
                                            : lastStop.getStopFacility().getName();
                            double offset = s.getDepartureOffset();
                            for (Departure d : route.getDepartures()) {
                                // Each scheduled departure of the route yields one entry timed at
                                // its departure time plus this stop's offset, e.g. 28800 + 300 =
                                // 29100.
                                data.add(new DepartureInfo(line, route, destination, d.getDepartureTime() + offset));
                            }
                        }
                    }
                }
            }
        }
        data.sort(new DepartureInfoComparator());
        return data.toArray(new DepartureInfo[0]);
    }

    @Override
    DepartureInfo[] getArrivalData() {
        TransitSchedule schedule = this.schedule;
        ArrayList<DepartureInfo> data = new ArrayList<>();
        Set<TransitStopFacility> set = new HashSet<>();
        for (StopArea area : areas) {
            set.addAll(area.getStops());
        }
        for (TransitLine line : schedule.getTransitLines()) {
            for (TransitRoute route : line.getRoutes()) {
                for (TransitRouteStop s : route.getStops()) {
                    if (set.contains(s.getStopFacility())) {
                        // The first stop is skipped because nothing arrives there; the origin is
                        // the first stop's name or id.
                        TransitRouteStop firstStop = route.getStops().get(0);
                        if (s != firstStop) {
                            String origin = firstStop.getStopFacility().getName() == null
                                            ? firstStop.getStopFacility().getId().toString()
                                            : firstStop.getStopFacility().getName();
                            double offset = s.getArrivalOffset();
                            // A non-finite arrival offset falls back to the departure offset.
                            if (!Double.isFinite(offset)) {
                                offset = s.getDepartureOffset();
                            }
                            for (Departure d : route.getDepartures()) {
                                data.add(new DepartureInfo(line, route, origin, d.getDepartureTime() + offset));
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
     * A null transformation copies x and y unchanged into coord.
     */
    private void transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
        if (ct != null) {
            ct.reproject(x, y, coord);
        } else {
            coord.x = x;
            coord.y = y;
        }
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        // Identity is used unless the painter has both a base and a target CRS, in which case a
        // real transformation replaces it and the target CRS is applied.
        CoordinateTransformation transformation = new IdentityTransformation();
        Coordinate coordinate = new Coordinate(0.0, 0.0);
        if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
            transformation = CoordinateTransformationFactory
                            .getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
                                               drawer.getPainter().getTargetCrs().getDescription());
            drawer.getPainter().applyTargetCrs();
        }

        // Compares by reference, then swaps each served link for the network's current link with
        // the same id.
        if (targetCrs != network.getUsedCrs()) {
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
        // Dividing by zoom keeps markers a constant size on screen, e.g. at zoom 2 the size is 15
        // / 2 = 7.5.
        float size = 15 / drawer.getPainter().getZoomLevel();


        if (showLines) {
            g.noFill();
            g.stroke(linesColor);
            g.strokeWeight(3 / drawer.getPainter().getZoomLevel());
            // Network links take precedence; straight lines between area positions are drawn only
            // when there are no links.
            if (servedLinks != null && !servedLinks.isEmpty()) {
                for (Link link : servedLinks) {
                    network.drawLink(drawer, link, linkWidth, showDirection);
                }
            } else if (servedConnections != null) {
                for (Map.Entry<StopArea, Set<StopArea>> e : servedConnections.entrySet()) {
                    StopArea fromArea = e.getKey();
                    transformIfNeeded(transformation, fromArea.getX(), fromArea.getY(), coordinate);
                    float fromX = (float) coordinate.x;
                    float fromY = (float) coordinate.y;
                    // Draws one segment from the area to each area that follows it on some served
                    // route.
                    for (StopArea toArea : e.getValue()) {
                        transformIfNeeded(transformation, toArea.getX(), toArea.getY(), coordinate);
                        float toX = (float) coordinate.x;
                        float toY = (float) coordinate.y;
                        g.line(fromX, fromY, toX, toY);
                    }
                }
            }
        }

        // Reachable areas are drawn as filled dots first, and the selected areas are drawn
        // afterwards as outlined circles on top.
        if (showStops && reachableAreas != null) {
            g.fill(stopsColor);
            g.noStroke();
            for (StopArea area : reachableAreas) {
                transformIfNeeded(transformation, area.getX(), area.getY(), coordinate);
                g.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
            }
        }

        g.strokeWeight(3 / drawer.getPainter().getZoomLevel());
        g.noFill();
        g.stroke(stopColor);
        for (StopArea area : areas) {
            transformIfNeeded(transformation, area.getX(), area.getY(), coordinate);
            g.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
        }

        // Panels are Swing components, so their refresh is posted to the event queue after the
        // time-based values are updated.
        updateTimeBasedValues(time);
        SwingUtilities.invokeLater(() -> {
            for (ResultsPanel panel : panels) {
                panel.updateValues();
            }
        });
    }

    @Override
    public String getName() {
        if (areas.size() == 1) {
            return "Stop Area " + areas.get(0).getId();
        }
        // With several areas, only the first id is shown, followed by an ellipsis.
        return "Stop Areas " + areas.get(0).getId() + "…";
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel() {
        // Registering the panel lets display refresh it on each frame.
        ResultsPanel panel = new ResultsPanel(model.getQueryManager(), this, null, areas);
        panels.add(panel);
        return panel;
    }

    @Override
    public QueryObject getQueryObject() {
        // A single area gives a single-area object; more areas give a multi-area object.
        if (areas.size() == 1) {
            return new TransitAreaObject(layer, areas.get(0));
        } else {
            return new TransitAreasObject(layer, areas);
        }
    }

    @Override
    Set<Id> getTransitStopFacilityIds() {
        // Keeps area and stop order while dropping duplicate ids.
        Set<Id> set = new LinkedHashSet<>();
        for (StopArea area : areas) {
            for (TransitStopFacility stop : area.getStops()) {
                set.add(stop.getId());
            }
        }
        return set;
    }

    @Override
    void updateLineRoutes() {
        List<StopInfo> servingLines = new ArrayList<>();
        for (TransitLine line : schedule.getTransitLines()) {
            for (TransitRoute route : line.getRoutes()) {
                for (TransitRouteStop rs : route.getStops()) {
                    // A route is added at most once. The inner break leaves the area loop and the
                    // outer break leaves the stop loop at the first of its stops that lies in an
                    // area and is served in the time range.
                    boolean found = false;
                    for (StopArea area : areas) {
                        if (area.getStops().contains(rs.getStopFacility())) {
                            if (isServedInTimeRange(route, rs)) {
                                servingLines.add(new StopInfo(layer, line, route));
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
        }
        servedLines = servingLines;

        // This local set shadows the field. It collects the area of every stop on each served
        // route, including the selected areas, and skips stops without an area.
        Set<StopArea> areas = new HashSet<>();
        for (StopInfo si : servedLines) {
            for (TransitRouteStop s : si.route.getStops()) {
                StopArea area = layer.getDisplaySettingsData().getStopAreaProvider().getStopArea(s.getStopFacility());
                if (area != null) {
                    areas.add(area);
                }
            }
        }
        reachableAreas = areas;

        Set<Link> links = new HashSet<>();
        Map<StopArea, Set<StopArea>> connections = new HashMap<>();
        for (StopInfo info : servedLines) {
            NetworkRoute route = info.route.getRoute();
            // Collects the start, inner and end links of the route's network path, skipping ids
            // the network does not know; this needs both a path and a network.
            if (route != null && network != null) {
                Link link = network.getLink(route.getStartLinkId());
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
            for (TransitRouteStop stop : info.route.getStops()) {
                if (prevStop != null) {

                    // Links each stop's area to the next stop's area; for example, stops in areas
                    // X, Y, Y give X→{Y} and Y→{Y}.
                    StopArea prevArea = layer.getDisplaySettingsData().getStopAreaProvider()
                                    .getStopArea(prevStop.getStopFacility());
                    Set<StopArea> set = connections.computeIfAbsent(prevArea, k -> new HashSet<>());
                    StopArea area = layer.getDisplaySettingsData().getStopAreaProvider()
                                    .getStopArea(stop.getStopFacility());
                    set.add(area);
                }
                prevStop = stop;
            }
        }
        servedLinks = links;
        servedConnections = connections;
    }

    @Override
    void updateStatistics() {
        // Six counters, indexed by the STATS_IDX_ constants.
        int[] values = new int[6];
        Set<Id> allStopIds = new HashSet<>();
        for (StopArea area : areas) {
            for (TransitStopFacility stop : area.getStops()) {
                allStopIds.add(stop.getId());
            }
        }

        Transit transit = layer.getScenario().transit();

        // For each entry, legs are walked in order. With L2 then L3 starting a new trip, the calls
        // are (L2, null) to end the old trip, then (null, L3) to start the new one, and after the
        // last leg (L3, null).
        for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
            TransitLeg prevLeg = null;
            for (TransitLeg leg : e.getValue()) {
                if (TransitUtils.isNewTrip(prevLeg, leg)) {
                    handleTransfer(prevLeg, null, values, allStopIds, transit);
                    prevLeg = null;
                }
                handleTransfer(prevLeg, leg, values, allStopIds, transit);
                prevLeg = leg;
            }
            if (prevLeg != null) {
                handleTransfer(prevLeg, null, values, allStopIds, transit);
            }
        }
        statsValues = values;
    }

    private void handleTransfer(TransitLeg fromLeg, TransitLeg toLeg, int[] values, Set<Id> allStopIds,
                    Transit transit) {
        // Events count when their time lies in [fromTime, toTime), so the start is included and
        // the end excluded.
        double fromTime = getFromTime();
        double toTime = getToTime();

        // A missing leg gives NaN times and null stop ids, so its side never matches the stop set.
        float exitTime = fromLeg == null ? Float.NaN : fromLeg.endTime;
        float enterTime = toLeg == null ? Float.NaN : toLeg.boardingTime;
        Id exitStopId = fromLeg == null ? null : fromLeg.getLeavingStopFacilityId(transit);
        Id enterStopId = toLeg == null ? null : toLeg.getBoardingStopFacilityId(transit);

        // Alighting at these areas counts as a trip end when no leg follows, as "same stop" when
        // the next boarding is also in the set, and otherwise as "other stop".
        if (allStopIds.contains(exitStopId) && exitTime >= fromTime && exitTime < toTime) {
            if (enterStopId == null) {
                values[STATS_IDX_END]++;
            } else if (allStopIds.contains(enterStopId)) {
                values[STATS_IDX_LEAVE_SAMESTOP]++;
            } else {
                values[STATS_IDX_LEAVE_OTHERSTOP]++;
            }
        }
        // Boarding is counted the same way, mirrored on the side of the previous leg.
        if (allStopIds.contains(enterStopId) && enterTime >= fromTime && enterTime < toTime) {
            if (exitStopId == null) {
                values[STATS_IDX_START]++;
            } else if (allStopIds.contains(exitStopId)) {
                values[STATS_IDX_BOARD_SAMESTOP]++;
            } else {
                values[STATS_IDX_BOARD_OTHERSTOP]++;
            }
        }
    }

}
