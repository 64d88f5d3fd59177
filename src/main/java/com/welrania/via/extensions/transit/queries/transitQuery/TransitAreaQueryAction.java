/*
 * Offers a "Transit Area Details" action that turns a single-stop or multi-stop query object into
 * a TransitStopDetail over its stop facilities. Any other object yields null.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.Collections;

public class TransitAreaQueryAction implements QueryObjectAction {

    private final ViaModel model;

    public TransitAreaQueryAction(ViaModel model) {
        this.model = model;
    }

    @Override
    public String getActionName() {
        return "Transit Area Details";
    }

    @Override
    public boolean isSupported(QueryObject object) {
        // Accepts every object, so doAction returns null for types it cannot handle.
        return true;
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof TransitStopObject) {
            TransitStopObject stop = (TransitStopObject) object;
            // A single stop is wrapped in a one-element list so both branches pass a list of
            // facilities.
            return new TransitStopDetail(stop.getTransitScheduleLayer(), Collections.singletonList(stop.getStopFacility()), model);
        }
        if (object instanceof TransitStopsObject) {
            TransitStopsObject stop = (TransitStopsObject) object;
            return new TransitStopDetail(stop.getTransitScheduleLayer(), stop.getStopFacilities(),
                            model);
        }
        return null;
    }

}
