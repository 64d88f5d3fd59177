/*
 * Query action that opens a chart window showing the route-time diagram of a selected transit
 * route, built from the scenario's schedule and simulation data.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Frame;

/**
 *
 * Show Route Time Diagram action.
 *
 */
public class RouteTimeDiagramAction implements QueryObjectAction {

    /**
     * Handed to the chart window when it is opened.
     */
    private final ViaModel model;
    private final Frame frame;


    /**
     *
     * Constructor.
     *
     * @param model via model to retrieve data from
     */
    public RouteTimeDiagramAction(ViaModel model) {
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
    public RouteTimeDiagramAction(Frame frame, ViaModel model) {
        this.frame = frame;
        this.model = model;
    }

    @Override
    public boolean isSupported(QueryObject object) {
        // Claims support for any query object, but doAction opens a window only for
        // TransitRouteObject and returns null for everything else.
        return true;
    }

    @Override
    public String getActionName() {
        return "Show Route-Time Diagram…";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof TransitRouteObject) {
            TransitRouteObject route = (TransitRouteObject) object;
            // The scenario is reached through the route's layer; its transit data feeds both the
            // scheduled and the simulated series of the chart.
            Scenario scenario = route.getTransitScheduleLayer().getScenario();
            ChartInfoWindow iw = new ChartInfoWindow(this.frame, "Transit Route Info",
                    new TransitRouteScheduleChart(scenario.transit(), route.getLine(), route.getRoute()), model);
            iw.setVisible(true);
            return null;
        }
        return null;
    }
}
