/*
 * Query action that opens a vehicle-load chart window for a selected transit route and returns no
 * query result.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteCharts;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Frame;

/**
 *
 * Vehicle Load action.
 *
 */
public class VehicleLoadAction implements QueryObjectAction {

    private final ViaModel model;
    private final Frame frame;

    /**
     *
     * Constructor.
     *
     * @param model via model to retrieve data from
     */
    public VehicleLoadAction(ViaModel model) {
        // Leaves the parent frame null.
        this(null, model);
    }

    /**
     *
     * Constructor.
     *
     * @param frame parent frame
     * @param model via model to retrieve data from
     */
    public VehicleLoadAction(Frame frame, ViaModel model) {
        this.frame = frame;
        this.model = model;
    }

    @Override
    public boolean isSupported(QueryObject object) {
        // Claims support for any query object; doAction only acts on TransitRouteObject.
        return true;
    }

    @Override
    public String getActionName() {
        return "Show Vehicle Load…";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof TransitRouteObject) {
            TransitRouteObject route = (TransitRouteObject) object;
            // The chart window gets the model and the route object and loads its own data.
            TransitRouteCharts info = new TransitRouteCharts(this.model, route);
            info.setVisible(true);
        }
        return null;
    }
}
