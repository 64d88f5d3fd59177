/*
 * Wraps a household found by a query together with the layer it came from, under a display name,
 * so a query result can reach both the data and the layer that draws it.
 */
package com.welrania.via.layers.households.query;

import com.welrania.mistam.households.Household;
import com.welrania.via.layers.households.HouseholdsLayer;
import com.welrania.via.queries.AbstractQueryObject;

public class HouseholdObject extends AbstractQueryObject {

    private final Household household;
    /**
     * Kept so later actions on the result can work on the same layer the household was found in.
     */
    private final HouseholdsLayer householdsLayer;

    public HouseholdObject(String name, Household household, HouseholdsLayer householdsLayer) {
        super(name);
        this.household = household;
        this.householdsLayer = householdsLayer;
    }

    public Household getHousehold() {
        return this.household;
    }

    public HouseholdsLayer getHouseholdsLayer() {
        return this.householdsLayer;
    }
}
