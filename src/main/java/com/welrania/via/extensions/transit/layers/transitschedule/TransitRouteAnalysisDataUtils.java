/*
 * Derives views of a transit-route analysis selection and saves and loads it as configuration
 * groups. A TransitRouteAnalysisData holds analyzed routes and stops, each flagged as selected.
 * The selection helpers filter those flags, and the display, label, departure and stop-index
 * builders all read from them. getStopData and getRelationData switch between three stop sources:
 * route stops, stop areas or selected facilities. They use route stops only when exactly one route
 * is selected and its stops match the selected stops. saveAnalysisData writes one group per stored
 * configuration, and loadAnalysisData rebuilds it against the layer's transit schedule, dropping
 * entries whose line, route or facility no longer resolves.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData.AnalyzedTransitRoute;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData.AnalyzedTransitStop;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData.CoordDisplayRelationData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData.CoordDisplayStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TransitRouteAnalysisDataUtils {
    /**
     * Returns true only when exactly one route is selected and its set of distinct stop facility
     * ids equals the set of selected stop facility ids. For example, a route with stops A, B, A
     * gives {A, B}. A selection of A and B returns true, while A alone or A, B, C returns false.
     */
    public static boolean useSingleRouteAnalysis(TransitRouteAnalysisData data) {

        List<AnalyzedTransitRoute> analyzedRoutes = data.analyzedTransitRoutes.stream()
                .filter(a -> a.isSelected)
                .collect(Collectors.toList());
        if (analyzedRoutes.size() != 1) {
            return false;
        } else {
            // Analysis stops are the same as route stops
            final TransitRoute route = analyzedRoutes.get(0).transitRoute;
            final Set<Id> transitStopFacilities = route.getStops().stream()
                    .map(s -> s.getStopFacility().getId())
                    .distinct()
                    .collect(Collectors.toSet());
            final Set<Id> analyzedTransitStopFacilities = getSelectedStopFacilities(data).stream()
                    .map(s -> s.getId())
                    .collect(Collectors.toSet());
            // With equal sizes, containsAll proves the two sets are equal, so order and repeated
            // route stops do not matter.
            if (transitStopFacilities.size() != analyzedTransitStopFacilities.size()) {
                return false;
            } else {
                return transitStopFacilities.containsAll(analyzedTransitStopFacilities);
            }
        }
    }

    /**
     * Gets the selected transit routes
     * @param data The transit route analysis data
     * @return The selected transit routes
     */
    public static List<AnalyzedTransitRoute> getSelectedTransitRoutes(TransitRouteAnalysisData data) {
        return data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).collect(Collectors.toList());
    }

    /**
     * Gets the selected stop facilities
     * @param data The transit route analysis data
     * @return The selected stop facilities
     */
    public static List<TransitStopFacility> getSelectedStopFacilities(TransitRouteAnalysisData data) {
        return data.analyzedTransitStops.stream()
                .filter(a -> a.isSelected)
                .map(a -> a.transitStopFacility)
                .collect(Collectors.toList());
    }

    /**
     * Maps every analyzed stop to its stop area, whether or not the stop is selected. Duplicates
     * are collapsed in first-seen order.
     */
    public static List<StopArea> getStopAreas(TransitRouteAnalysisData data, StopAreaProvider stopAreaProvider) {
        if (stopAreaProvider != null) {
            return data.analyzedTransitStops.stream()
                    .map(s -> stopAreaProvider.getStopArea(s.transitStopFacility))
                    .distinct()
                    .collect(Collectors.toList());
        } else {
            // Without a provider there are no stop areas to report, so callers get an empty list.
            return Collections.emptyList();
        }
    }

    /**
     * Builds a line id → route id → departure id map covering only the selected lines and routes.
     * Departures are counted in the half-open window [startTime, stopTime). A departure at exactly
     * stopTime is excluded.
     */
    public static Map<Id, Map<Id, Set<Id>>> getDepartures(TransitRouteAnalysisData data, Transit transit, double startTime, double stopTime) {
        Map<Id, Map<Id, Set<Id>>> departures = new HashMap<>();
        for (Entry<Id, Set<Id>> entry : getSelectedLinesAndRoutes(data).entrySet()) {
            // Pre-filling every selected route with an empty set means routes without departures
            // still appear in the result. The lookups below use this pre-filled map to skip
            // assignments of unselected lines or routes.
            departures.put(entry.getKey(), entry.getValue().stream().collect(Collectors.toMap(r -> r, r -> new HashSet<>())));
        }
        for (Entry<Id, List<TransitAssignment>> e : transit.getTransitAssignmentsPerVehicle().entrySet()) {
            List<TransitAssignment> assignments = e.getValue();
            for (TransitAssignment assignment : assignments) {
                if (assignment.departureTime >= startTime && assignment.departureTime < stopTime) {
                    Map<Id, Set<Id>> map = departures.get(assignment.lineId);
                    if (map != null) {
                        Set<Id> set = map.get(assignment.routeId);
                        if (set != null) {
                            set.add(assignment.departureId);
                        }
                    }
                }
            }
        }
        return departures;
    }

    /**
     * Groups selected routes by their line id. The merge function unions the route sets when
     * several selected routes share a line. For example, L1/R1 and L1/R2 become L1 → {R1, R2}.
     */
    private static Map<Id, Set<Id>> getSelectedLinesAndRoutes(TransitRouteAnalysisData data) {
        return data.analyzedTransitRoutes.stream()
                .filter(a -> a.isSelected)
                .collect(Collectors.toMap(
                    a -> a.transitLine.getId(),
                    a -> {
                        final Set<Id> set = new HashSet<>();
                        set.add(a.transitRoute.getId());
                        return set;
                    },
                    (a, b) -> {a.addAll(b); return a;}));
    }

    /**
     * Assigns consecutive indices from 0 in first-seen order. With a stop area provider, both the
     * area id and every facility id in that area map to the area's index. For example, F1 in area
     * A, F2 in B and F3 in A give A=0, F1=0, B=1, F2=1, F3=0.
     */
    public static Object2IntOpenHashMap<Id> getStopIndices(
            @SuppressWarnings("unused") TransitRouteAnalysisData data,
            Collection<TransitStopFacility> transitStopFacilities,
            StopAreaProvider stopAreaProvider) {
        final Object2IntOpenHashMap<Id> stopIndices = new Object2IntOpenHashMap<>();
        if (stopAreaProvider != null) {
            // A separate map is needed for counting because stopIndices also holds facility ids,
            // so its size is not the number of areas.
            final Map<Id, Integer> stopAreaIndices = new HashMap<>();
            for (TransitStopFacility stopFacility : transitStopFacilities) {
                final Id stopAreaId = stopAreaProvider.getStopArea(stopFacility).getId();
                int stopAreaIndex = stopAreaIndices.getOrDefault(stopAreaId, -1);
                if (stopAreaIndex < 0) {
                    // The size before insertion is the next free index.
                    stopAreaIndex = stopAreaIndices.size();
                    stopAreaIndices.put(stopAreaId, stopAreaIndex);
                    stopIndices.put(stopAreaId, stopAreaIndex);
                }
                // Each facility is mapped even when its area was already seen, so it joins that
                // area's index.
                stopIndices.put(stopFacility.getId(), stopAreaIndex);
            }
        } else {
            for (TransitStopFacility stopFacility : transitStopFacilities) {
                final Id id = stopFacility.getId();
                // Without stop areas, a repeated facility keeps the index it got on first sight,
                // and the next index is the current map size.
                if (!stopIndices.containsKey(id)) {
                    final int cnt = stopIndices.size();
                    stopIndices.put(id, cnt);
                }
            }
        }
        return stopIndices;
    }

    /**
     * Counts distinct lines among the selected routes. For example, three selected routes on lines
     * L1, L1 and L2 give "L1 + 1 more".
     */
    public static String getTransitLineLabel(TransitRouteAnalysisData data) {
        final List<TransitLine> analyzedLines = getSelectedTransitRoutes(data).stream().map(a -> a.transitLine).distinct().collect(Collectors.toList());
        final int numLines = analyzedLines.size();
        if (numLines == 0) {
            return "No transit lines selected for analysis";
        } else {
            final String label = analyzedLines.get(0).getId().toString();
            if (numLines == 1) {
                return label;
            } else {
                return label + " + " + (numLines - 1) + " more";
            }            
        }
    }

    /**
     * Unlike the line label, this counts selected routes without removing duplicates.
     */
    public static String getTransitRoutesLabel(TransitRouteAnalysisData data) {
        final List<AnalyzedTransitRoute> analyzedRoutes = getSelectedTransitRoutes(data);
        final int numRoutes = analyzedRoutes.size();
        if (numRoutes == 0) {
            return "No transit routes selected for analysis";
        } else {
            final String label = analyzedRoutes.get(0).transitRoute.getId().toString();
            if (numRoutes == 1) {
                return label;
            } else {
                return label + " + " + (numRoutes - 1) + " more";
            }            
        }
    }

    /**
     * Stop areas take precedence, and single-route mode is only checked when they are off. In that
     * mode useSingleRouteAnalysis guarantees exactly one selected route, so get(0) has an element.
     */
    public static Map<Id, DisplayStopData> getStopData(AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
        final boolean useStopAreas = displaySettingsData.useStopAreas;
        final boolean useSingleRouteAnalysis = !useStopAreas && useSingleRouteAnalysis(data);
        if (useSingleRouteAnalysis) {
            // NOTE: In the single route analysis we use the route stops as display stops
            return initRelationStopData(
                    getSelectedTransitRoutes(data).get(0).transitRoute.getStops(),
                    s -> Id.create(s.getRouteStopId().toString()),
                    TransitRouteAnalysisDataUtils::getCoordinate);
        } else if (useStopAreas) {
            // Stop areas come from the display settings rather than from the analysis data, and
            // their coordinates are built from the area's x and y.
            return initRelationStopData(
                    displaySettingsData.stopAreas,
                    StopArea::getId,
                    TransitRouteAnalysisDataUtils::getCoordinate);
        } else {
            return initRelationStopData(
                    getSelectedStopFacilities(data),
                    TransitStopFacility::getId,
                    TransitStopFacility::getCoord);
        }
    }

    /**
     * Uses the same three-way choice as getStopData, so stop and relation data stay built from the
     * same stop source.
     */
    public static Map<Id, DisplayRelationData> getRelationData(AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
        final boolean useStopAreas = displaySettingsData.useStopAreas;
        final boolean useSingleRouteAnalysis = !useStopAreas && useSingleRouteAnalysis(data);
        if (useSingleRouteAnalysis) {
            // NOTE: In the single route analysis we use the route stops as display stops
            return initRelationAttributeData(
                    getSelectedTransitRoutes(data).get(0).transitRoute.getStops(),
                    TransitRouteStop::getRouteStopId,
                    TransitRouteAnalysisDataUtils::getCoordinate);
        } else if (useStopAreas) {
            return initRelationAttributeData(
                    displaySettingsData.stopAreas,
                    StopArea::getId,
                    TransitRouteAnalysisDataUtils::getCoordinate);
        } else {
            return initRelationAttributeData(
                    getSelectedStopFacilities(data),
                    TransitStopFacility::getId,
                    TransitStopFacility::getCoord);
        }
    }

    private static Coord getCoordinate(TransitRouteStop routeStop) {
        return routeStop.getStopFacility().getCoord();
    }

    private static Coord getCoordinate(StopArea stopArea) {
        return new CoordImpl(stopArea.getX(), stopArea.getY());
    }

    /**
     * Creates one display entry per stop, keyed by the provided id. If two stops yield the same
     * id, the later one replaces the earlier.
     */
    private static <S> Map<Id, DisplayStopData> initRelationStopData(
            Collection<S> stops,
            Function<S, Id> idProvider,
            Function<S, Coord> coordProvider) {
        final Map<Id, DisplayStopData> stopData = new HashMap<>();
        for (S stop : stops) {
            final Id id = idProvider.apply(stop);
            final Coord coord = coordProvider.apply(stop);
            final CoordDisplayStopData data = new CoordDisplayStopData();
            data.id = id;
            data.coord = coord;
            stopData.put(data.id, data);
        }
        return stopData;
    }

    /**
     * Creates a relation for every ordered pair of stops, including each stop with itself. For
     * example, three stops give 3 × 3 = 9 relations, so the map grows quadratically with the stop
     * count. Pairs whose combined id repeats overwrite earlier ones.
     */
    private static <S, T> Map<Id, DisplayRelationData> initRelationAttributeData(
            Collection<S> stops,
            Function<S, T> idProvider,
            Function<S, Coord> coordProvider) {
        final Map<Id, DisplayRelationData> relationData = new HashMap<>();
        for (S from : stops) {
            final T fromId = idProvider.apply(from);
            final Coord fromCoord = coordProvider.apply(from);
            for (S to : stops) {
                final T toId = idProvider.apply(to);
                final Coord toCoord = coordProvider.apply(to);
                final CoordDisplayRelationData data = new CoordDisplayRelationData();
                data.id = DisplayRelationData.createId(fromId, toId);
                data.fromCoord = fromCoord;
                data.toCoord = toCoord;
                relationData.put(data.id, data);
            }
        }
        return relationData;
    }

    /**
     * Creates an analysis that selects the given route and every facility it stops at. A facility
     * served twice by the route is added twice as an analyzed stop.
     */
    public static TransitRouteAnalysisData buildTransitRouteAnalysisData(TransitLine transitLine, TransitRoute transitRoute) {
        final TransitRouteAnalysisData data = new TransitRouteAnalysisData();
        final AnalyzedTransitRoute analyzedTransitRoute = new AnalyzedTransitRoute();
        analyzedTransitRoute.isSelected = true;
        analyzedTransitRoute.transitLine = transitLine;
        analyzedTransitRoute.transitRoute = transitRoute;
        data.analyzedTransitRoutes.add(analyzedTransitRoute);
        transitRoute.getStops().stream().forEach(s -> {
            final AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
            analyzedTransitStop.isSelected = true;
            analyzedTransitStop.transitStopFacility = s.getStopFacility();
            data.analyzedTransitStops.add(analyzedTransitStop);
        });
        return data;
    }

    /**
     * Writes each stored configuration as a group named after it. Stops are written as subgroups
     * keyed by facility id, and routes as subgroups keyed by "lineId_routeId". The parameter names
     * written here must match the ones loadAnalysisData reads.
     */
    public static void saveAnalysisData(Group style, TransitScheduleLayer layer) {
        final Group group = style.addGroup("transitRouteAnalysisData");
        layer.displaySettingsData.transitRouteAnalysisConfigurations.values().forEach(d -> {
            Group analysisGroup = group.addGroup(d.name);
            analysisGroup.addParam("name", d.name);
            final Group analyzedTransitStopsGroup = analysisGroup.addGroup("analyzedTransitStops");
            d.analyzedTransitStops.forEach(s -> {
                final Group analyzedTransitStopGroup = analyzedTransitStopsGroup.addGroup(s.transitStopFacility.getId().toString());
                analyzedTransitStopGroup.addParam("isSelected", s.isSelected);
                analyzedTransitStopGroup.addParam("transitStopFacilityId", s.transitStopFacility.getId().toString());
            });
            final Group analyzedTransitRoutesGroup = analysisGroup.addGroup("analyzedTransitRoutes");
            d.analyzedTransitRoutes.forEach(r -> {
                final Group analyzedTransitRouteGroup = analyzedTransitRoutesGroup.addGroup(r.transitLine.getId().toString() + "_" + r.transitRoute.getId().toString());
                analyzedTransitRouteGroup.addParam("isSelected", r.isSelected);
                analyzedTransitRouteGroup.addParam("transitLineId", r.transitLine.getId().toString());
                analyzedTransitRouteGroup.addParam("transitRouteId", r.transitRoute.getId().toString());
            });
        });
    }

    /**
     * Rebuilds configurations from the group written by saveAnalysisData. A missing or non-group
     * "transitRouteAnalysisData" element loads nothing. Non-group children are skipped.
     */
    public static void loadAnalysisData(Group style, TransitScheduleLayer layer) {
        Element element = style.get("transitRouteAnalysisData");
        if (element instanceof Group) {
            final Group group = (Group) element;
            for (Element e : group.getAllElements()) {
                if (e instanceof Group) {
                    Group analysisGroup = (Group) e;
                    TransitRouteAnalysisData data = new TransitRouteAnalysisData();
                    data.name = analysisGroup.getParamValue("name");
                    Element analyzedTransitStops = analysisGroup.get("analyzedTransitStops");
                    if (analyzedTransitStops != null) {
                        if (analyzedTransitStops instanceof Group) {
                            ((Group) analyzedTransitStops).getAllElements().forEach(analyzedTransitStop ->
                                loadAnalyzedTransitStops(data, layer, analyzedTransitStop));
                        }
                    }
                    Element analyzedTransitRoutes = analysisGroup.get("analyzedTransitRoutes");
                    if (analyzedTransitRoutes != null) {
                        if (analyzedTransitRoutes instanceof Group) {
                            ((Group) analyzedTransitRoutes).getAllElements().forEach(analyzedTransitRoute ->
                                loadAnalyzedTransitRoute(data, layer, analyzedTransitRoute));
                        }
                    }
                    // Configurations are keyed by their stored name, so a loaded configuration
                    // replaces any existing one with the same name.
                    layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.put(data.name, data);
                }
            }
        }
    }

    /**
     * Restores one analyzed stop. isSelected defaults to true when absent. A stop whose facility
     * id is not found in the layer's current schedule is dropped rather than kept with a null
     * facility.
     */
    private static void loadAnalyzedTransitStops(TransitRouteAnalysisData data, TransitScheduleLayer layer, Element element) {
        if (element != null) {
            if (element instanceof Group) {
                final Group analyzedTransitStopGroup = (Group) element;
                final AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
                analyzedTransitStop.isSelected = analyzedTransitStopGroup.getBooleanParamValue("isSelected", true);
                analyzedTransitStop.transitStopFacility = layer.getTransitSchedule().getFacility(
                        Id.create(analyzedTransitStopGroup.getParamValue("transitStopFacilityId", "")));
                if (analyzedTransitStop.transitStopFacility != null) {
                    data.analyzedTransitStops.add(analyzedTransitStop);
                }
            }
        }        
    }

    /**
     * Restores one analyzed route by resolving the line first and then the route within that line.
     * The entry is kept only when both resolve, so later code can dereference transitLine and
     * transitRoute.
     */
    private static void loadAnalyzedTransitRoute(TransitRouteAnalysisData data, TransitScheduleLayer layer, Element element) {
        if (element != null) {
            if (element instanceof Group) {
                final Group analyzedTransitRouteGroup = (Group) element;
                final AnalyzedTransitRoute analyzedTransitRoute = new AnalyzedTransitRoute();
                analyzedTransitRoute.isSelected = analyzedTransitRouteGroup.getBooleanParamValue("isSelected", true);
                analyzedTransitRoute.transitLine = layer.getTransitSchedule().getTransitLine(
                        Id.create(analyzedTransitRouteGroup.getParamValue("transitLineId", "")));
                if (analyzedTransitRoute.transitLine != null) {
                    analyzedTransitRoute.transitRoute = analyzedTransitRoute.transitLine.getRoute(
                            Id.create(analyzedTransitRouteGroup.getParamValue("transitRouteId", "")));
                }
                if (analyzedTransitRoute.transitLine != null && analyzedTransitRoute.transitRoute != null) {
                    data.analyzedTransitRoutes.add(analyzedTransitRoute);
                }
            }
        }        
    }
}
