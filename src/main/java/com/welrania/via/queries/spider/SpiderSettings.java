/*
 * Holds the count type a SpiderDrawer uses, starting at VEHICLES_LEG, plus direction flags and a
 * bin size.
 */
package com.welrania.via.queries.spider;

public class SpiderSettings {
    
    protected enum CountType {
        VEHICLES_LEG, VEHICLES_ALL_LEGS, PASSENGERS_LEG, PASSENGERS_TRIP, PASSENGERS_ALL_LEGS
    }

    CountType type = CountType.VEHICLES_LEG;
    
    boolean showArriving = true;
    boolean showDeparting = true;
    int timebinSize = 3600;
    
}
