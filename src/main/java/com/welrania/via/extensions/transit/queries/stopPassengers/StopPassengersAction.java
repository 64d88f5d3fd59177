/*
 * Provides the query action that opens a passengers-at-stop window for a transit stop. doAction
 * builds a StopPassengers for the single stop facility and runs update() to collect counts. It
 * then shows the settings panel and table in a ChartInfoWindow.
 */
package com.welrania.via.extensions.transit.queries.stopPassengers;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.Collections;

public class StopPassengersAction implements QueryObjectAction
{
    private final ViaModel              model;
    private final Scenario              scenario;
    private final TransitScheduleLayer  layer;
    
    
    public StopPassengersAction(ViaModel model, Scenario scenario, TransitScheduleLayer layer)
    {
        this.model = model;
        this.scenario = scenario;
        this.layer = layer;
    }

    
    
    @Override
    public boolean isSupported(QueryObject object)
    {
        // Accepts every query object; doAction does nothing for objects that are not a
        // TransitStopObject.
        return true;
    }
    

    
    @Override
    public String getActionName()
    {
        return "Passengers At Stop";
    }
    

    @Override
    public QueryResult doAction(QueryObject object)
    {
        if (object instanceof TransitStopObject)
        {
            TransitStopObject stop = (TransitStopObject) object;
            Transit transit = scenario.transit();
            // Reads the scenario's transit data when the action runs, not when it is created.
            StopPassengers stopPassengers = new StopPassengers(transit, stop.getTransitSchedule(), Collections.singletonList(stop.getStopFacility()));
            stopPassengers.update();
            
            ChartInfoWindow iw = new ChartInfoWindow(model, "stopPassengers");
            iw.setGlobalSettings(stopPassengers.getSettingsPanel());
            iw.setTable(stopPassengers.getDataTable(), null);
            
            iw.setTitle("Passengers At Stop");
            iw.setVisible(true);
            
        }
        
        // Returns null for every input; the results appear in the window instead.
        return null;
    }

}
