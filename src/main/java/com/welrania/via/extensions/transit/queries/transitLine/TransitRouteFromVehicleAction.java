/*
 * Opens a transit line detail view for a clicked vehicle, with the route the vehicle is currently
 * serving preselected. isSupported and doAction both look up the vehicle's transit assignment at
 * the model's current time, so the action applies only while an assignment exists. doAction
 * resolves the line from the injected layer's schedule, then searches the model for a layer
 * holding that same schedule object to build the view.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.VehicleQueryObject;

public class TransitRouteFromVehicleAction implements QueryObjectAction {
    private final ViaModel model;
    private final Transit transit;
    private final TransitScheduleLayer transitLayer;

    public TransitRouteFromVehicleAction(ViaModel model, Transit transit, TransitScheduleLayer transitLayer) {
        this.model = model;
        this.transit = transit;
        this.transitLayer = transitLayer;
    }

    @Override
    public String getActionName() {
        return "Transit Route";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if(object instanceof VehicleQueryObject) {
            VehicleQueryObject vehicle = (VehicleQueryObject)object;

            // The assignment depends on time, so the same vehicle can qualify at one simulation
            // time and not at another.
            float time = model.timeModel().getCurrentTime();
            TransitAssignment data = transit.getTransitAssignmentForVehicle(vehicle.getVehicle().getId(), time);
            if(data == null) {
                return null;
            }

            TransitSchedule schedule = transitLayer.getSchedule();
            TransitLine line = schedule.getTransitLine(data.lineId);

            TransitScheduleLayer layer = null;
            // Layers are matched by object identity (==) on the schedule, not by equality, so only
            // a layer sharing the exact schedule instance is chosen; the first match wins.
            for(TransitScheduleLayer l : model.getAllLayers(TransitScheduleLayer.class)) {
                if(l.getSchedule() == schedule) {
                    layer = l;
                    break;
                }
            }

            // If no such layer exists, no view is built and the caller gets null, the same as for
            // a non-transit vehicle.
            if(layer != null) {
                TransitLineDetail detail = new TransitLineDetail(layer, line, model);
                // The assignment's route id picks which route of the line is shown as selected.
                detail.setSelectedRoute(line.getRoute(data.routeId));
                return detail;
            }
            return null;
        }
        return null;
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
