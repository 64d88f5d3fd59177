package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.data.attributes.DiscreteAttribute;

/**
 * A discrete attribute whose value can be queried per transit stop facility.
 */
public interface DiscreteTransitStopAttribute
        extends TransitStopAttribute, DiscreteAttribute {

    /**
     * Returns a discrete value for the given stop facility and time.
     *
     * @param stop The stop facility whose value is desired
     * @param time the time to query
     * @return A discrete value
     */
    String getValue(TransitStopFacility stop, float time);
}
