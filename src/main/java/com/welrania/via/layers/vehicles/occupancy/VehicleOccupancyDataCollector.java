/*
 * Turns boarding and alighting events into per-vehicle occupancy over time. Each enter event adds
 * a +1 change and each leave event adds a −1 change at the event time, skipping anyone recorded as
 * a transit driver. A driver is excluded only if its TransitDriverStartsEvent was handled before
 * its enter or leave events. On the final event the changes are summed into running totals, stored
 * in the shared data object, and the temporary map is dropped.
 */
package com.welrania.via.layers.vehicles.occupancy;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.utils.collections.DoubleDoubleArrayMap;
import com.welrania.utils.data.Id;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class VehicleOccupancyDataCollector implements TransitDriverStartsEventHandler,
PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler, FinalEventHandler {
    
    // constructor
    private final VehicleOccupancyData data;
    /**
     * Holds raw +1 and −1 changes per vehicle until the final event.
     */
    private Map<Id, DoubleDoubleArrayMap> tmpData = new ConcurrentHashMap<>();
    /**
     * Persons here are excluded from the counts.
     */
    private Set<Id> ptDriverIds = new HashSet<>();

    public VehicleOccupancyDataCollector(VehicleOccupancyData data) {
        this.data = data;
    }
    
    public void reset() {
        // nothing to do
    }

    public void handleEvent(TransitDriverStartsEvent event) {
        ptDriverIds.add(event.getDriverId());
    }

    public void handleEvent(PersonEntersVehicleEvent event) {
        if (!isPtDriver(event.getPersonId())) {  // pt drivers are not counted
            Id vehicleId = event.getVehicleId();
            DoubleDoubleArrayMap map = tmpData.get(vehicleId);
            if (map == null) {
                map = new DoubleDoubleArrayMap();
                tmpData.put(vehicleId, map);
            }
            // A boarding counts as +1 at the event time.
            map.putOrIncrement(event.getTime(), 1.d, 1.d);
        }
    }

    public void handleEvent(PersonLeavesVehicleEvent event) {
        if (!isPtDriver(event.getPersonId())) {
            Id vehicleId = event.getVehicleId();
            DoubleDoubleArrayMap map = tmpData.get(vehicleId);
            if (map == null) {
                map = new DoubleDoubleArrayMap();
                tmpData.put(vehicleId, map);
            }
            // An alighting counts as −1 at the event time.
            map.putOrIncrement(event.getTime(), -1.d, -1.d);
        }
    }
    
    private boolean isPtDriver(Id driverId) {
        return ptDriverIds.contains(driverId);
    }
    
    @Override
    public void handleEvent(FinalEvent event) {
        for (Map.Entry<Id, DoubleDoubleArrayMap> e : tmpData.entrySet()) {
            DoubleDoubleArrayMap occupancy = new DoubleDoubleArrayMap();
            // The running total is taken in iteration order. For example, changes +1 at 10, +1 at
            // 20 and −1 at 30 give occupancies 1, 2 and 1.
            int sum = 0;
            DoubleDoubleArrayMap.DoubleDoubleIterator iter = e.getValue().iterator();
            while (iter.hasNext()) {
                iter.next();
                double time = iter.key();
                double value = iter.value();
                sum += value;
                occupancy.put(time, sum);
            }
            Id vehicleId = e.getKey();
            data.setVehicleData(vehicleId, occupancy);
        }
        
        // After this, any further enter or leave event would hit a null map, so each collector
        // serves only one load.
        tmpData = null;
    }

}
