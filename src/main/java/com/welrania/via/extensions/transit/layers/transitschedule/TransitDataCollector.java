/*
 * Listens to simulation events and builds transit records in the scenario. Each driver start
 * creates an assignment for its vehicle, each arrival and departure pair adds stop data to that
 * assignment, and passengers' departure, boarding and alighting times become transit legs. State
 * is kept per vehicle (current assignment, pending arrival time, visits per facility) and per
 * person (departure time, boarding time, trip count). The handlers rely on events arriving in
 * simulation order. reset clears only this collector's state, and the final event asks the
 * scenario to complete the legs.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.utils.TIdCache;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ShortOpenHashMap;

import java.util.HashMap;
import java.util.Map;

public class TransitDataCollector implements TransitDriverStartsEventHandler, VehicleArrivesAtFacilityEventHandler, VehicleDepartsAtFacilityEventHandler, ActivityEndEventHandler, AgentDepartureEventHandler, PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler, FinalEventHandler {

    // scenario receiving the collected transit data
    private final Scenario scenario;

    // current transit assignment per vehicle
    private final Map<Id, TransitAssignment> currentAssignmentPerVehicle = new Object2ObjectOpenHashMap<>();

    // departures and boardings are accessed per agent. Multiple agents can
    // depart / board at the same time, but each agent can have only one ongoing
    // trip at a time. Therefore, we store departure / boarding times per person

    // (any) person which started its trip
    private final Object2FloatMap<Id> agentDepartureTimes = new Object2FloatOpenHashMap<>();

    // boarding time per person (transit vehicles only, drivers excluded)
    private final Object2FloatMap<Id> agentBoardingTimes = new Object2FloatOpenHashMap<>();

    // arrival time per vehicle at its current facility
    private final Map<Id, Double> vehicleArrivalTimes = new Object2ObjectOpenHashMap<>();

    // number of visits per stop facility, per vehicle
    private final Map<Id, Object2ShortOpenHashMap<Id>> vehicleStopCounts = new HashMap<>();

    // number of non-interaction activity ends per person
    private final Object2ShortOpenHashMap<Id> personTripCounts = new Object2ShortOpenHashMap<>();

    /**
     * A NaN default return value marks a time that was never recorded. The alighting handler uses
     * this to tell transit legs apart from other trips.
     */
    public TransitDataCollector(Scenario scenario) {
        this.scenario = scenario;

        agentDepartureTimes.defaultReturnValue(Float.NaN);
        agentBoardingTimes.defaultReturnValue(Float.NaN);
    }

    /**
     * Records already added to the scenario are left untouched.
     */
    public void reset() {
        currentAssignmentPerVehicle.clear();
        agentDepartureTimes.clear();
        agentBoardingTimes.clear();
        vehicleArrivalTimes.clear();
        vehicleStopCounts.clear();
        personTripCounts.clear();
    }

    @Override
    public void handleEvent(TransitDriverStartsEvent e) {
        TransitAssignment assignment = new TransitAssignment((float) e.getTime(), e.getTransitLineId(), e.getTransitRouteId(), e.getDepartureId(), e.getDriverId(), e.getVehicleId());

        scenario.transit().addTransitAssignment(assignment);

        // Replaces any earlier assignment for the vehicle, so later stop data attaches to the
        // newest run.
        currentAssignmentPerVehicle.put(e.getVehicleId(), assignment);

        // reset vehicle stop counts
        Object2ShortOpenHashMap<Id> stopCounts = vehicleStopCounts.get(e.getVehicleId());
        // Restarting the counts makes the visit numbers in route stop ids begin again at 1 for the
        // new run. A vehicle with no counts yet gets its map in updateStopCount.
        if (stopCounts != null) {
            stopCounts.clear();
        }
    }

    @Override
    public void handleEvent(VehicleArrivesAtFacilityEvent e) {
        // Kept until the matching departure event consumes it.
        vehicleArrivalTimes.put(e.getVehicleId(), e.getTime());
        updateStopCount(e.getVehicleId(), e.getFacilityId());
    }

    private void updateStopCount(Id vehicleId, Id stopFacilityId) {
        Object2ShortOpenHashMap<Id> stopCounts = vehicleStopCounts.get(vehicleId);
        if (stopCounts == null) {
            stopCounts = new Object2ShortOpenHashMap<Id>(20, 0.9f);
            stopCounts.defaultReturnValue();
            vehicleStopCounts.put(vehicleId, stopCounts);
        }
        // addTo on a missing key starts from the map's default of 0, so the first arrival at a
        // facility gives a count of 1.
        stopCounts.addTo(stopFacilityId, (short) 1);
    }

    /**
     * Stop data is recorded only for a vehicle with a current assignment and a stored arrival.
     * Removing the arrival ensures each arrival is used by a single departure.
     */
    @Override
    public void handleEvent(VehicleDepartsAtFacilityEvent e) {
        TransitAssignment assignment = currentAssignmentPerVehicle.get(e.getVehicleId());
        if (assignment != null) {
            Double arrivalTime = vehicleArrivalTimes.remove(e.getVehicleId());
            if (arrivalTime != null) {
                TId<TransitRouteStop> routeStopId = getCurrentTransitRouteStopId(e.getVehicleId(), e.getFacilityId());
                TransitStopData stopData = new TransitStopData(e.getFacilityId(), routeStopId, arrivalTime.floatValue(), (float) e.getTime());
                assignment.addTransitStop(stopData);
            }
        }
    }

    /**
     * Builds the route stop id from the facility id and this vehicle's visit count. For example, a
     * second visit to facility A gives "A^2". If the vehicle has no counts, the count stays 0.
     */
    private TId<TransitRouteStop> getCurrentTransitRouteStopId(Id vehicleId, Id stopFacilityId) {
        Object2ShortOpenHashMap<Id> stopCounts = vehicleStopCounts.get(vehicleId);
        short count = 0;
        if (stopCounts != null) {
            count = stopCounts.getShort(stopFacilityId);
        }

        return TIdCache.get(TId.create(stopFacilityId.toString() + "^" + count));
    }

    @Override
    public void handleEvent(ActivityEndEvent event) {
        String actType = event.getActType();
        // Activity types containing "interaction" are not counted. The count therefore gives the
        // trip index that the alighting handler stores in each leg.
        if (!actType.contains("interaction")) {
            personTripCounts.addTo(event.getPersonId(), (short) 1);
        }
    }

    // handler only to collect departure times from persons
    @Override
    public void handleEvent(AgentDepartureEvent event) {
        // Overwrites any earlier departure, so only the person's latest departure before alighting
        // is used as the leg start.
        agentDepartureTimes.put(event.getPersonId(), (float) event.getTime());
    }

    @Override
    public void handleEvent(PersonEntersVehicleEvent event) {
        // only collect valid transit boardings
        if (isTransitVehicle(event.getVehicleId()) && !isTransitDriver(event.getPersonId())) {
            // Passenger boardings only. The vehicle must be a known transit vehicle and the person
            // must not be one of its drivers.
            agentBoardingTimes.put(event.getPersonId(), (float) event.getTime());
        }
    }

    private boolean isTransitVehicle(Id vehicleId) {
        return scenario.transit().getTransitVehicleIds().contains(vehicleId);
    }

    private boolean isTransitDriver(Id driverId) {
        return scenario.transit().getTransitDriverIds().contains(driverId);
    }

    @Override
    public void handleEvent(PersonLeavesVehicleEvent event) {
        // Both times are removed on every alighting, whether or not a leg is created, so stale
        // times cannot leak into the person's next leg. A missing entry yields NaN.
        float startTime = agentDepartureTimes.removeFloat(event.getPersonId());
        float boardingTime = agentBoardingTimes.removeFloat(event.getPersonId());

        // if start time or boarding time are not known, this is not a
        // transit leg and no leg is created
        if (!Float.isNaN(startTime) && !Float.isNaN(boardingTime)) {
            // A person with no counted activity end gets 0, the map's default.
            int tripIndex = personTripCounts.getShort(event.getPersonId());
            TransitLeg trLeg = new TransitLeg(startTime, boardingTime, (float) event.getTime(), tripIndex, event.getVehicleId());
            scenario.transit().addTransitLeg(event.getPersonId(), trLeg);
        }
    }

    /**
     * At the end of the simulation, complete the transit legs.
     */
    @Override
    public void handleEvent(FinalEvent finalEvent) {
        scenario.transit().completeTransitLegs();
    }
}
