package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

/**
 * Class interface for Count attributes that store discrete values.
 *
 */
public interface DiscreteCountAttribute extends CountAttribute, DiscreteAttribute
{
    /**
     * Returns the discrete attribute value for the specified Count and time.
     *
     * @param count
     *            Count station which data is returned
     *
     * @param time
     *            Time parameter [`s`]
     *
     * @return Discrete attribute value for the given count station.
     */
    public String getValue(CarCountsLayer.CountStationData count, float time);
}
