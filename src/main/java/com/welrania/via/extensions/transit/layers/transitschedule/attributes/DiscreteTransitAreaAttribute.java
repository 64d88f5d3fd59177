package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;

/**
 * A discrete attribute whose value can also be queried for a whole stop area.
 */
public interface DiscreteTransitAreaAttribute
        extends TransitAreaAttribute, DiscreteAttribute {

    /**
     * Returns a discrete value for the given stop area and time.
     *
     * @param area a stop area
     * @param time a time value
     * @return a discrete value
     */
    String getValue(StopArea area, float time);
}
