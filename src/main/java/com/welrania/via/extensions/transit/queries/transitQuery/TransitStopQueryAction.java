/*
 * Offers the "Transit Stop Details" action, which turns a single-stop or multi-stop query object
 * into a TransitStopDetail result.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.Collections;

public class TransitStopQueryAction implements QueryObjectAction {

    private final ViaModel model;
    
    public TransitStopQueryAction(ViaModel model) {
        this.model=model;
    }
    
    @Override public String getActionName()
    {
        return "Transit Stop Details";
    }

    @Override public boolean isSupported(QueryObject object)
    {
        // Every object is accepted; doAction returns null for any type other than the two stop
        // objects.
        return true;
    }

    @Override public QueryResult doAction(QueryObject object)
    {
        if (object instanceof TransitStopObject) {
            TransitStopObject stop = (TransitStopObject) object;
            // A single stop is wrapped in a one-element list, so both cases share the multi-stop
            // constructor.
            return new TransitStopDetail(stop.getTransitScheduleLayer(),
                    Collections.singletonList(stop.getStopFacility()), model);
        } else if (object instanceof TransitStopsObject) {
            TransitStopsObject stop = (TransitStopsObject) object;
            return new TransitStopDetail(stop.getTransitScheduleLayer(), stop.getStopFacilities(), model);
        }
        return null;
    }
}
