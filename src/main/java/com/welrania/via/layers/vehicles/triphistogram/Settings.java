/*
 * Mutable options shared by the chart and its panel: bin width, transit exclusion and vehicle
 * filter.
 */
package com.welrania.via.layers.vehicles.triphistogram;

import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.MatchAllIdSet;

class Settings {
    int binSize_minutes = 1;
    boolean excludePt = true;
    IdSet filter = new MatchAllIdSet("All vehicles");
}
