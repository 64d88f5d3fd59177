/*
 * Holds per-vehicle occupancy keyed by time. getVehicleLoad looks up the time with floor and
 * returns 0 when the vehicle is unknown or floor yields NaN.
 */
package com.welrania.via.layers.vehicles.occupancy;

import com.welrania.utils.collections.DoubleDoubleArrayMap;
import com.welrania.utils.data.Id;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class VehicleOccupancyData {
    
    /**
     * This is a ConcurrentHashMap, so null ids cannot be stored.
     */
    final Map<Id, DoubleDoubleArrayMap> data = new ConcurrentHashMap<>();
    
    public double getVehicleLoad(Id id, double time) {
        DoubleDoubleArrayMap values = data.get(id);
        if (values == null) {
            return 0.d;
        }
        double value = values.floor(time);
        if (Double.isNaN(value)) {
            return 0.d;
        }
        return value;
    }
    
    public void setVehicleData(Id id, DoubleDoubleArrayMap occupancy) {
        data.put(id, occupancy);
    }
}
