/*
 * Creates a VehicleFollower for the vehicle held by a VehicleQueryObject, passing along the model
 * and scenario given at construction. isSupported accepts every object, but doAction returns null
 * for any object that is not a VehicleQueryObject, so callers receive no result for other kinds.
 */
package com.welrania.via.queries.followVehicle;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.VehicleQueryObject;

/**
 * Action to follow a particular vehicle.
 */
public class VehicleFollowerAction implements QueryObjectAction {

    private final ViaModel model;
    private final Scenario scenario;

    public VehicleFollowerAction(ViaModel model, Scenario scenario) {
        this.model = model;
        this.scenario = scenario;
    }

    @Override
    public String getActionName() {
        return "Follow Vehicle";
    }

    public boolean isSupported(QueryObject object) {
        return true;
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof VehicleQueryObject) {
            return new VehicleFollower(scenario, ((VehicleQueryObject)object).getVehicle(), model);
        }
        return null;
    }

}
