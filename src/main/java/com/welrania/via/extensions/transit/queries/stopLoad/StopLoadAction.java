/*
 * Query action that opens a chart window of passenger load over time, for either a single transit
 * stop or a group of stops, using the scenario's transit data. The chart is shown in its own
 * window, so no map result is returned.
 */
package com.welrania.via.extensions.transit.queries.stopLoad;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.Collections;

public class StopLoadAction implements QueryObjectAction {

    private final ViaModel model;
    private final Scenario scenario;

    public StopLoadAction(ViaModel model, Scenario scenario) {
        this.model = model;
        this.scenario = scenario;
    }

    /**
     * Any object is accepted here. Types other than the two stop objects simply produce no window
     * in doAction.
     */
    @Override
    public boolean isSupported(QueryObject object) {
        return true;
    }

    @Override
    public String getActionName() {
        return "Stop Load…";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof TransitStopObject) {
            TransitStopObject stop = (TransitStopObject) object;
            // A single stop is wrapped in a one-element list because the chart always takes a list
            // of stops.
            ChartInfoWindow iw = new ChartInfoWindow(null, "Transit Stop Load", new StopLoadByTimeChart(scenario.transit(), Collections.singletonList(stop.getStopFacility())), model);
            iw.setVisible(true);
        }
        if (object instanceof TransitStopsObject) {
            TransitStopsObject stops = (TransitStopsObject) object;
            ChartInfoWindow iw = new ChartInfoWindow(null, "Transit Stop Load", new StopLoadByTimeChart(scenario.transit(), stops.getStopFacilities()), model);
            iw.setVisible(true);
        }
        // Returns null because the chart appears in a separate window instead of as a map result.
        return null;
    }
}
