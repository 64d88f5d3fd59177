/*
 * Builds per-stop data maps from a TransitRouteAnalysisData for the stop and area attributes. Both
 * methods handle three cases: stop areas, a single selected route, or the selected analyzed stops.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Util class for building stop and area related attributes
 */
public class StopOrAreaAttributeUtil {

    public static Map<Id, String> buildStopNameData(boolean useStopAreas, StopAreaProvider stopAreaProvider,
            TransitRouteAnalysisData data) {
        // With stop areas, keys are area ids and values are area names; Collectors.toMap throws
        // IllegalStateException if two areas share an id.
        if (useStopAreas) {
            return TransitRouteAnalysisDataUtils.getStopAreas(data, stopAreaProvider).stream()
                    .collect(Collectors.toMap(sa -> sa.getId(), sa -> TransitUtils.getStopAreaName(sa)));
        }
        boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
        // In single-route analysis, keys are the selected route's route-stop ids re-created as Id
        // from their string form; get() throws NoSuchElementException when no analyzed route is
        // selected.
        if (useSingleRouteAnalysis) {
            TransitRouteAnalysisData.AnalyzedTransitRoute analyzedRoute = data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).findFirst().get();
            return analyzedRoute.transitRoute.getStops().stream()
                    .collect(Collectors.toMap(s -> Id.create(s.getRouteStopId().toString()), s -> TransitUtils.getStopName(s.getStopFacility())));
        }        
        // Otherwise each selected analyzed stop maps from its facility id to its stop name.
        return data.analyzedTransitStops.stream()
                .filter(a -> a.isSelected)
                .collect(Collectors.toMap(a -> a.transitStopFacility.getId(), a -> TransitUtils.getStopName(a.transitStopFacility)));
    }
    
    
    public static Map<Id, Double> buildNumRoutesData(TransitRouteAnalysisData data, boolean useStopAreas) {
        // Callers must handle null, which is returned both for stop areas and for single-route
        // analysis.
        if (useStopAreas) {
            return null;
        }
        boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
        if (useSingleRouteAnalysis) {
            TransitRouteAnalysisData.AnalyzedTransitRoute analyzedRoute = data.analyzedTransitRoutes.stream().filter(a -> a.isSelected)
                    .findFirst().get();
            return null;
        }
        // For each selected stop, counts how many analyzed routes, selected or not, contain that
        // stop facility anywhere in their stop list. A stop on two of three routes gives 2.0, and
        // a route that visits it twice still counts once.
        return data.analyzedTransitStops.stream()
                .filter(a -> a.isSelected)
                .collect(Collectors.toMap(a -> a.transitStopFacility.getId(),
                    a -> (double) data.analyzedTransitRoutes.stream()
                        .filter(r -> r.transitRoute.getStops().stream()
                            .filter(rs -> rs.getStopFacility().getId().equals(a.transitStopFacility.getId()))
                                .findFirst().isPresent())
                        .count()));
         
    }
    
}
