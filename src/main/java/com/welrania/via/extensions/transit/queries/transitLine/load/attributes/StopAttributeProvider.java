package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData;

import java.util.List;
import java.util.Map;

/**
 * Supplies the numeric stop attributes and refreshes them from a stop ID to DisplayStopData map.
 */
public interface StopAttributeProvider {
    /**
     * Return the list of supported stop attributes
     */
    public List<NumericTransitStopOrAreaAttribute> getStopAttributes();

    /**
     * Resets stop data with the given stops
     */
    public void resetStopData(Map<Id, DisplayStopData> stopData);
}
