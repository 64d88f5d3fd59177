package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Settings for a transit route analysis: a name plus the stops and routes taking part, each with a
 * selection flag.
 */
public class TransitRouteAnalysisData {

    public String name = "";
    public List<AnalyzedTransitStop> analyzedTransitStops = new ArrayList<>();
    public List<AnalyzedTransitRoute> analyzedTransitRoutes = new ArrayList<>();


    @Override
    public TransitRouteAnalysisData clone() {
        // Copies the list entries so selection flags can change independently; the referenced stop
        // facilities, lines and routes themselves are shared.
        final TransitRouteAnalysisData clone = new TransitRouteAnalysisData();
        clone.name = this.name;
        clone.analyzedTransitStops = this.analyzedTransitStops.stream().map(s -> s.clone()).collect(Collectors.toList());
        clone.analyzedTransitRoutes = this.analyzedTransitRoutes.stream().map(r -> r.clone()).collect(Collectors.toList());

        return clone;
    }


    /**
     * Replaces this object's contents in place with copies of the other's entries, so holders of
     * this instance see the new settings.
     */
    public void applySettings(final TransitRouteAnalysisData other) {

        this.name = other.name;

        this.analyzedTransitStops.clear();
        other.analyzedTransitStops.stream().map(s -> s.clone()).forEach(s -> this.analyzedTransitStops.add(s));

        this.analyzedTransitRoutes.clear();
        other.analyzedTransitRoutes.stream().map(r -> r.clone()).forEach(r -> this.analyzedTransitRoutes.add(r));
    }


    /**
     * A class to identify a transit stop in an analysis. The objective is to mark facilities selected or as not selected and to be able to
     * identify them, once one or multiple attributes of them are edited. There are not attributes used or expected.
     */
    public static class AnalyzedTransitStop {

        public boolean isSelected;
        public TransitStopFacility transitStopFacility;

        //---------------------------------------------------------------------------------------------------------------

        @Override
        public boolean equals(final Object object) {

            // Identity is the stop facility id only; the selection flag is ignored. equals is
            // overridden without hashCode, so hash-based collections compare by instance. A null
            // facility on either side throws.
            if (object == null || !(object instanceof AnalyzedTransitStop)) {
                return false;
            }

            final AnalyzedTransitStop other = (AnalyzedTransitStop) object;
            // Matching by id lets a stop still be found after its other attributes have been
            // edited.
            return other.transitStopFacility.getId().equals(this.transitStopFacility.getId());
        }

        @Override
        public AnalyzedTransitStop clone() {

            final AnalyzedTransitStop clone = new AnalyzedTransitStop();
            clone.isSelected = this.isSelected;
            // The facility reference is shared, not copied.
            clone.transitStopFacility = this.transitStopFacility;

            return clone;
        }

    }

    /**
     * A class to identify a transit route in an analysis. The objective is to mark routes selected or as not selected and to be able to
     * identify them, once one or multiple attributes of them are edited. There are not attributes used or expected.
     */
    public static class AnalyzedTransitRoute {

        public boolean isSelected;
        public TransitLine transitLine;
        public TransitRoute transitRoute;

        //---------------------------------------------------------------------------------------------------------------

        @Override
        public boolean equals(final Object object) {

            if (object == null || !(object instanceof AnalyzedTransitRoute)) {
                return false;
            }

            final AnalyzedTransitRoute other = (AnalyzedTransitRoute) object;
            // A route matches only when both line id and route id are equal, since route ids are
            // compared alongside their line.
            return other.transitLine.getId().equals(this.transitLine.getId())
                    && other.transitRoute.getId().equals(this.transitRoute.getId());
        }

        @Override
        public AnalyzedTransitRoute clone() {

            final AnalyzedTransitRoute clone = new AnalyzedTransitRoute();
            clone.isSelected = this.isSelected;
            // Line and route references are shared with the source.
            clone.transitLine = this.transitLine;
            clone.transitRoute = this.transitRoute;

            return clone;
        }
    }
}
