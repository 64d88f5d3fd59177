/*
 * Opens the vehicle-load chart for the departure a clicked transit vehicle is currently running.
 * As in the route action, isSupported and doAction both query the vehicle's transit assignment at
 * the model's current time, and doAction needs a model layer sharing the injected layer's schedule
 * instance. The assignment's line, route and departure ids then select the route object, the chart
 * type and the departure, and the chart window's query result is returned.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteCharts;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteChartsQueryResult;
import com.welrania.via.extensions.transit.queries.transitLine.load.VehicleLoadChart;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.VehicleQueryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VehicleLoadFromVehicleAction implements QueryObjectAction {

    private static final Logger log = LogManager.getLogger(VehicleLoadFromVehicleAction.class);
    private final ViaModel model;
    private final Transit transit;
    private final TransitScheduleLayer transitLayer;

    public VehicleLoadFromVehicleAction(ViaModel model, Transit transit, TransitScheduleLayer transitLayer) {
        this.model = model;
        this.transit = transit;
        this.transitLayer = transitLayer;
    }

    @Override
    public String getActionName() {
        return "VehicleLoad";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        // Stays null for a non-vehicle object or when no matching layer is found, so doAction
        // returns null in those cases.
        TransitRouteChartsQueryResult result = null;
        if(object instanceof VehicleQueryObject) {
            VehicleQueryObject vehicle = (VehicleQueryObject)object;

            float time = model.timeModel().getCurrentTime();
            // A null assignment means the vehicle is not serving a transit departure at this time,
            // so there is nothing to chart.
            TransitAssignment data = transit.getTransitAssignmentForVehicle(vehicle.getVehicle().getId(), time);
            if(data == null) {
            	return null;
            }

            TransitSchedule schedule = transitLayer.getSchedule();

            TransitScheduleLayer layer = null;
            for(TransitScheduleLayer l : model.getAllLayers(TransitScheduleLayer.class)) {
                // Identity comparison: only a layer holding the very same schedule instance
                // qualifies, and the first one found is used.
                if(l.getSchedule() == schedule) {
                    layer = l;
                    break;
                }
            }

            if(layer != null) {
                TransitLine line = schedule.getTransitLine(data.lineId);
                TransitRoute route = line.getRoute(data.routeId);
                // The chart window is built around one line and route pair taken from the
                // assignment.
                TransitRouteCharts info = new TransitRouteCharts(this.model,
						new TransitRouteObject(layer, line, route));
                // The vehicle-load analysis is chosen first, then the assignment's departure is
                // focused, and the window is shown before its query result is read.
                info.showAnalysis(VehicleLoadChart.class);
                info.showDeparture(route.getDeparture(data.departureId));
                info.setVisible(true);
                result = info.getTransitRouteChartsQueryResult();
            } else {
                // This branch only logs; result stays null.
                log.warn("no matching layer found.");
            }
        }
        return result;
    }

    @Override
    public boolean isSupported(QueryObject object) {
        if(object instanceof VehicleQueryObject) {
            VehicleQueryObject vehicle = (VehicleQueryObject)object;
            float time = model.timeModel().getCurrentTime();

            TransitAssignment data = transit.getTransitAssignmentForVehicle(vehicle.getVehicle().getId(), time);
            // only when vehicle is a transit vehicle
            return data != null;
        }
        return false;
    }

}
