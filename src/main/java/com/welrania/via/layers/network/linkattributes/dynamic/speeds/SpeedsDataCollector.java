/*
 * Turns a stream of simulation events into link travel times. A link enter records the time for
 * each vehicle, and the matching link leave subtracts it and hands link, leave time and travel
 * time to the shared LinkSpeedsData. A person arrival or a vehicle arriving at a facility drops
 * any pending enter time, so no travel time spans a stop. The final event clears the per-run
 * bookkeeping, while reset clears the collected data.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.LinkLeaveEvent;
import com.welrania.mistam.events.LinkLeaveEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

public class SpeedsDataCollector implements
        LinkEnterEventHandler, LinkLeaveEventHandler,
        AgentArrivalEventHandler, VehicleArrivesAtFacilityEventHandler, FinalEventHandler {
    private final LinkSpeedsData data;

    /**
     * Pending enter time per vehicle, or per person when the event has no vehicle; the constructor
     * makes NaN the default return value, so NaN marks a missing entry.
     */
    private final Object2DoubleMap<Id> linkEnterTimePerVehicle = new Object2DoubleOpenHashMap<Id>();

    /** Key under which each person's last link enter time was stored. */
    private final Map<Id, Id> vehicleIdPerPerson = new HashMap<Id, Id>();

    public SpeedsDataCollector(LinkSpeedsData data) {
        this.data = data;
        this.linkEnterTimePerVehicle.defaultReturnValue(Double.NaN);
    }

    @Override
    public void reset() {
        this.data.clear();
    }

    @Override
    public void handleEvent(FinalEvent event) {
        this.linkEnterTimePerVehicle.clear();
        this.vehicleIdPerPerson.clear();
    }

    @Override
    public void handleEvent(LinkEnterEvent e) {
        Id vehId = e.getVehicleId();
        if (vehId == null)
            vehId = e.getPersonId();
        // The time is cast to float before it is stored, so the enter time keeps only float
        // precision; a later enter by the same vehicle overwrites the entry.
        this.linkEnterTimePerVehicle.put(vehId, (float) e.getTime());
        this.vehicleIdPerPerson.put(e.getPersonId(), vehId);
    }

    @Override
    public void handleEvent(LinkLeaveEvent event) {
        Id vehId = event.getVehicleId();
        if (vehId == null)
            vehId = event.getPersonId();
        double enterTime = this.linkEnterTimePerVehicle.getDouble(vehId);
        if (Double.isNaN(enterTime))
            return; // no enter time recorded for this vehicle
        // The entry stays after a leave until the next enter overwrites it; e.g. enter at 100 and
        // leave at 145 gives a travel time of 45.
        double travelTime = event.getTime() - enterTime;
        this.data.addTravelTime(event.getLinkId(), event.getTime(), travelTime);
    }

    @Override
    public void handleEvent(AgentArrivalEvent e) {
        // The person-to-vehicle mapping is removed first so the enter time is dropped under the
        // same key the enter event used, falling back to the person id.
        Id vehId = this.vehicleIdPerPerson.remove(e.getPersonId());
        this.linkEnterTimePerVehicle.removeDouble(vehId != null ? vehId : e.getPersonId());
    }

    @Override
    public void handleEvent(VehicleArrivesAtFacilityEvent e) {
        this.linkEnterTimePerVehicle.removeDouble(e.getVehicleId());
    }

}
