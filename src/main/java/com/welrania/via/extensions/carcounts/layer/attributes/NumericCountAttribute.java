package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;

/**
 * Class interface for Car Count attributes that store numeric values.
 *
 */
public interface NumericCountAttribute extends CountAttribute, NumericAttribute
{
    /**
     * Returns the numeric attribute value for the specified count and time.
     *
     * @param count
     *            Count station for which data is returned
     *
     * @param time
     *            Time parameter [`s`]
     *
     * @return Numeric attribute value for the given count station.
     */
    public double getValue(CarCountsLayer.CountStationData count, float time);
}
