package com.welrania.via.layers.vehicles;

import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.events.VehicleEntersTrafficEvent;
import com.welrania.mistam.events.VehicleEntersTrafficEventHandler;
import com.welrania.mistam.events.VehicleLeavesTrafficEvent;
import com.welrania.mistam.events.VehicleLeavesTrafficEventHandler;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.gui.LongTextDialog;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An {@link EventHandler} used to collect data for the {@link VehicleTracks}.
 */
class VehicleTracksDataCollector implements
    TransitDriverStartsEventHandler, AgentDepartureEventHandler,
    PersonEntersVehicleEventHandler, PersonLeavesVehicleEventHandler,
    LinkEnterEventHandler, VehicleEntersTrafficEventHandler,
    VehicleLeavesTrafficEventHandler, AgentArrivalEventHandler, FirstEventHandler, FinalEventHandler
{

    /**
     * The logger
     */
    private static final Logger log =
        LogManager.getLogger(VehicleTracksDataCollector.class);

    /**
     * The settings panel
     */
    private final SettingsPanel settingsPanel;

    /**
     * The layer which is used
     */
    private final VehiclesLayerImpl layer;

    /**
     * A map that contains information about the currently active trips of
     * a car, the id of the car is represented by the id of the Person which
     * initiated the trip
     */
    private final Map<Id, VehicleTrack.TripLinks> currentTrips =
        new Object2ObjectOpenHashMap<>(10000);

    /**
     * A set of all links which could not be found in the network.
     */
    private final Set<Id> missingLinks =
        new ObjectOpenHashSet<>(100);

    /**
     * Keeps track of TransitVehicles which are already loaded
     */
    private final Set<Id> transitVehicles = new ObjectOpenHashSet<>(100);

    /**
     * Keeps track of TransitDrivers and TransitVehicles that are startet with
     * a {@link TransitDriverStartsEvent}
     */
    private final Map<Id, Id> transitDriversAndVehicle =
        new Object2ObjectOpenHashMap<>(1000);


    /**
     * Keeps track of the driver of every vehicle. This is important, as
     * passengers are always serving a {@link PersonEntersVehicleEvent}
     * when entering a Vehicle. Hence we have to make sure that we really
     * only care about the driver and not all passenger
     */
    private final Map<Id, Id> driverPerVehicle =
        new Object2ObjectOpenHashMap<>(1000);

    /**
     * Keeps track of the VehicleId per Driver
     */
    private final Map<Id, Id> vehiclePerDriver =
        new Object2ObjectOpenHashMap<>(1000);


    /**
     * Keeps track of the transport mode of a driver
     */
    private final Map<Id, String> modePerDriver =
        new Object2ObjectOpenHashMap<>(1000);

    /**
     * Stores the start time, driverId, networkMode, when a new trip has
     * been started
     */
    private final Map<Id, TripStartData> tripStartDataPerVehicle =
        new Object2ObjectOpenHashMap<>(10000);

    /**
     * In case the events do not contain PersonEntersCar and PersonLeavesCar
     * events, we need some way to make sure that vehicleTracks are still
     * recorded. To handle this, we keep track of the agent departure link.
     * When he enters bis vehicle, we start a vehicle tracks. When the person
     * leaves the car, we end it. In case we don't have any person enters
     * vehicle event, we end the trip on the 'agent arrival event'. Care must
     * be taken when both, vehicle enters, leaves traffic and person enter
     * vehicle events are in the file at the same time.
     */
    private final Map<Id, Id> agentDepartureLinks =
        new Object2ObjectOpenHashMap<>(1000);


    /**
     * Stores data about when someone (person id) gets into a vehicle.
     * It actually allows us to have a vehicle be a 'long lived' being
     * that belights some persons and posibly also drives some
     */
    private final Map<Id, VehicleLegStartData> vehicleLegStartData =
        new Object2ObjectOpenHashMap<>(10000);

    /**
     * Keeps track that we know at least one vehicle enters traffic event.
     */
    private boolean hasVehicleEvents = false;

    /**
     * Keeps track that we know at least one person enters a vehicle.
     */
    private boolean hasPersonVehicleEvents = false;

    /**
     * Creates a new VehicleTracksDataCollector.
     */
    public VehicleTracksDataCollector(VehiclesLayerImpl layer,
        SettingsPanel settingsPanel)
    {
        this.layer = layer;
        this.settingsPanel = settingsPanel;
    }

    /** Resets this data collector */
    public void reset()
    {
        currentTrips.clear();
        missingLinks.clear();
        modePerDriver.clear();
        driverPerVehicle.clear();
        vehiclePerDriver.clear();
        tripStartDataPerVehicle.clear();
        agentDepartureLinks.clear();
        transitVehicles.clear();
        transitDriversAndVehicle.clear();
        vehicleLegStartData.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(TransitDriverStartsEvent event)
    {
        transitVehicles.add(event.getVehicleId());
        transitDriversAndVehicle.put(
            event.getDriverId(), event.getVehicleId());
        vehiclePerDriver.put(
            event.getDriverId(), event.getVehicleId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(LinkEnterEvent event)
    {
        // The vehicle is resolved in order: the event's vehicle id, then the vehicle recorded for
        // the person, and finally the person id itself.
        Id vehicleId = event.getVehicleId();
        if (vehicleId == null)
        {
            vehicleId = vehiclePerDriver.get(event.getPersonId());
        }
        if (vehicleId == null)
        {
            vehicleId = event.getPersonId();
        }
        addLinkToTrip(vehicleId, event.getTime(), event.getLinkId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(AgentDepartureEvent event)
    {
        // Once any vehicle-enters-traffic event is seen, departure, arrival and person-vehicle
        // events no longer start or end trips. The vehicle events alone define the trips.
        if (hasVehicleEvents)
        {
            // We already have car trips / events of type `vehicle`,
            // hence we don't need to continue here
            return;
        }

        Id vehicleId = transitDriversAndVehicle.get(event.getPersonId());
        if (vehicleId == null)
        {
            // Not a transit driver: the person id doubles as vehicle id
            vehicleId = event.getPersonId();
        }

        modePerDriver.put(event.getPersonId(), event.getTransportMode());
        agentDepartureLinks.put(event.getPersonId(), event.getLinkId());

        // Without person-enters-vehicle events, the trip starts at departure on the departure
        // link. Otherwise the start waits for the driver to enter.
        if (! hasPersonVehicleEvents)
        {
            Link link = getLink(event.getLinkId());
            startVehicleTrip(vehicleId, event.getPersonId(),
                event.getTime(), link, 1.0d, event.getTransportMode());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(AgentArrivalEvent event)
    {
        if (hasVehicleEvents)
        {
            // We already have car trips / events of type `vehicle`,
            // Hence we don't need to continue here
            return;
        }

        if (! hasPersonVehicleEvents)
        {
            Id personId = event.getPersonId();
            // The transit mapping is removed so that a driver's later arrival is treated as ending
            // a car trip keyed by the person id.
            Id transitVehicleId = transitDriversAndVehicle.remove(personId);
            if (transitVehicleId == null)
            {
                // this is used for cars, which have not
                // provided person enters car events.
                endVehicleTrip(personId, event.getTime(),
                    event.getTransportMode(), 1.0);
            }
            else
            {
                // End the trip of the transit vehicle of this driver
                endVehicleTrip(transitVehicleId, event.getTime(),
                    event.getTransportMode(), 1.0);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(PersonEntersVehicleEvent event)
    {
        // This is recorded before the early returns, so it is kept for passengers and transit
        // vehicles too.
        vehicleLegStartData.put(event.getPersonId(),
            new VehicleLegStartData(event.getVehicleId(),
                (float) event.getTime()));

        if (hasVehicleEvents)
        {
            // We already have car trips / events of type `vehicle`,
            // Hence we don't need to continue here
            return;
        }
        Id vehicleId = event.getVehicleId();
        if (transitVehicles.contains(vehicleId))
        {
            // Skip, as this is covered by the "TransitDriverStarts"
            // stuff
            return;
        }
        Id personId = event.getPersonId();
        // The first person to enter is taken as the driver. Everyone entering later is ignored
        // until that driver leaves.
        if (driverPerVehicle.containsKey(vehicleId))
        {
            // if there already is a driver, this person is a passenger
            // and is not handled
            return;
        }

        // The link id may be null if no departure was seen, in which case the trip starts with a
        // null link.
        Id linkId = agentDepartureLinks.remove(personId);

        // Now we know we will start a car trip somewhen...
        hasPersonVehicleEvents = true;

        // First make sure that we remember the driver
        driverPerVehicle.put(vehicleId, personId);
        vehiclePerDriver.put(personId, vehicleId);

        // Now start a vehicle trip
        String networkMode = modePerDriver.get(personId);
        Link link = getLink(linkId);
        startVehicleTrip(vehicleId, personId, event.getTime(), link,
            1.0d, networkMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(PersonLeavesVehicleEvent event)
    {
        if (hasVehicleEvents)
        {
            // We already have car trips / events of type `vehicle`,
            // Hence we don't need to continue here
            return;
        }

        Id vehicleId = event.getVehicleId();
        if (transitVehicles.contains(vehicleId))
        {
            // Skip, as this is covered by the "TransitDriverStarts"
            // stuff
            return;
        }
        Id personId = event.getPersonId();
        Id driverId = driverPerVehicle.get(vehicleId);

        // Only the recorded driver ends a trip. Passengers leaving, or vehicles with no recorded
        // driver, are left to the arrival handling.
        if (driverId == null || ! driverId.equals(personId))
        {
            // If there is no driver, the event is probably from an agent.
            // No problem here, this is handled by the AgentArrival / Departure.
            // If this event is not from the driver, it is ignored.
            return;
        }

        // Remove the driver
        driverPerVehicle.remove(vehicleId);

        // Now we are pretty sure that the driver wants to leave the vehicle
        // and we can complete the trip.
        String networkMode = modePerDriver.get(personId);
        endVehicleTrip(vehicleId, event.getTime(), networkMode, 1.0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(VehicleEntersTrafficEvent event)
    {
        // This flag is set before starting the trip and never reset by reset(), so it stays set
        // for later loads handled by the same collector.
        hasVehicleEvents = true;
        Link link = getLink(event.getLinkId());
        startVehicleTrip(event.getVehicleId(), event.getDriverId(),
            event.getTime(), link, event.getRelativePositionOnLink(),
            event.getNetworkMode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(VehicleLeavesTrafficEvent event)
    {
        endVehicleTrip(event.getVehicleId(), event.getTime(),
            event.getNetworkMode(), event.getRelativePositionOnLink());
    }

    /**
     * Returns the link with the given id
     */
    private Link getLink(Id linkId)
    {
        if (linkId == null)
        {
            return null;
        }
        Link link = layer.networkDataSet.getNetwork().getLink(linkId);
        if (link == null)
        {
            // Unknown links are collected for a single report at the end of loading instead of
            // failing the load.
            missingLinks.add(linkId);
            return null;
        }
        return link;
    }

    /**
     * Adds a link to a current active vehicle trip.
     */
    private void addLinkToTrip(Id vehicleId, double linkEnterTime,
        Id linkId)
    {
        Link link = getLink(linkId);
        if (link != null)
        {
            float startTime = (float) linkEnterTime;
            // A link entered without a started trip implicitly opens one at that time, with no
            // mode and no driver.
            getCurrentTrip(vehicleId, linkEnterTime).add(startTime, link);
        }
    }

    /**
     * Starts a new vehicle trip with the given vehicle id, at the given
     * time on the given link.
     */
    private void startVehicleTrip(Id vehicleId, Id driverId, double startTime,
        Link startLink, double relativePositionOnLink, String networkMode)
    {
        tripStartDataPerVehicle.put(vehicleId,
            new TripStartData(startTime, networkMode,
                driverId, relativePositionOnLink));
        VehicleTrack.TripLinks tripLinks = new VehicleTrack.TripLinks();
        // The start entry uses NaN as its time, marking it as the departure link rather than a
        // timed link entry.
        tripLinks.add(Float.NaN, startLink);
        currentTrips.put(vehicleId, tripLinks);
    }

    /**
     * Ends a trip at the given time
     */
    private void endVehicleTrip(Id vehicleId, double endTime, String networkMode,
        double relativePositionOnLink)
    {
        TripStartData tripStart = tripStartDataPerVehicle.remove(vehicleId);
        VehicleTrack.TripLinks tripLinks = currentTrips.remove(vehicleId);
        // A trip with only its start entry never entered a link and is dropped; its start data has
        // already been removed.
        if (tripLinks == null || tripLinks.size() <= 1)
        {
            return;
        }
        double startTime = tripStart == null ? Double.NaN : tripStart.startTime;
        Id driverId = tripStart == null ? null : tripStart.driverId;
        // This unboxes null when tripStart is null, which throws a NullPointerException. Any trip
        // with more than one link always has start data from startVehicleTrip or getCurrentTrip.
        double startPostion = tripStart == null ? null : tripStart.relativePositionOnLink;
        // The mode passed in wins; the mode stored at the start is used only when it is null.
        String tripNetworkMode = networkMode == null ? tripStart == null ? null : tripStart.networkMode : networkMode;

        VehicleTrack veh = layer.scenario.vehicleTracks().getOrCreate(vehicleId);
        VehicleTrack.Trip trip =
            new VehicleTrack.Trip(startTime, endTime, tripNetworkMode, tripLinks, driverId,
                startPostion, relativePositionOnLink);
        veh.addTrip(trip);
    }

    /**
     * {@inheritDoc}
     */
     @Override
    public void handleEvent(FirstEvent event)
    {
        if (settingsPanel != null)
        {
            settingsPanel.dataLoadPanel.showLoading(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(FinalEvent event)
    {
        log.info("Start finishing Vehicles");
        // Finish current trips, that might not have been completed
        // by a PersonLeavesVehicleEvent
        Map<Id, VehicleTrack.TripLinks> copyCurrentTrips = new HashMap<>(currentTrips);

        for(Map.Entry<Id, VehicleTrack.TripLinks> e : copyCurrentTrips.entrySet())
        {
            Id vehicleId = e.getKey();
            VehicleTrack.TripLinks tripLinks = e.getValue();

            if (tripLinks.size() > 1)
            {
                TripStartData tripStart = tripStartDataPerVehicle.get(vehicleId);
                if (tripStart != null)
                {
                    float endTime = (float) tripStart.startTime;
                    if (tripLinks.size() > 0)
                    {
                        // Unfinished trips end 10 time units after their last link entry. For a
                        // last entry at 3600, the trip ends at 3610.
                        endTime = tripLinks.getLinkEnterTime(tripLinks.size() - 1) + 10;
                    }
                    endVehicleTrip(vehicleId, endTime, tripStart.networkMode, 1.0);
                }
            }
        }

        // Recalculate the extent to make sure it is correct
        log.info("Calculate Extent for Vehicles");
        layer.calcExtent();
        log.info("done");

        // Now clear data structures
        modePerDriver.clear();
        driverPerVehicle.clear();
        tripStartDataPerVehicle.clear();
        currentTrips.clear();

        // Hide the progressLabel again
        if (settingsPanel != null)
        {
            settingsPanel.dataLoadPanel.hidePanel();
        }

        if (!missingLinks.isEmpty())
        {
            StringBuilder str = new StringBuilder(missingLinks.size() * 10);
            for (Id linkId : missingLinks)
            {
                str.append(linkId.toString());
                str.append(IOUtils.NATIVE_NEWLINE);
            }
            String start;
            if (missingLinks.size() == 1)
            {
                start = "One link";
            }
            else
            {
                start =
                    "A total of " + missingLinks.size() + " links";
            }
            // The set is cleared before the dialog opens; the message was already built from it.
            missingLinks.clear();
            new LongTextDialog("Loading Vehicles").display(start +
                " referenced by the events could not be found in the " +
                "network.", str.toString());
        }

        // reset() runs after the trips are finished and the extent is computed, so the next load
        // starts empty.
        reset();

        // Mark trip as modified. Signal all observers.
        layer.scenario.vehicleTracks().modified();
    }

    /**
     * Gets the current trip information for a given vehicle
     */
    private VehicleTrack.TripLinks getCurrentTrip(Id vehicleId, double time)
    {
        VehicleTrack.TripLinks tripLinks = currentTrips.get(vehicleId);
        if (tripLinks == null)
        {
            tripLinks = new VehicleTrack.TripLinks();
            currentTrips.put(vehicleId, tripLinks);
            tripStartDataPerVehicle.put(vehicleId,
                new TripStartData(time, null, null, 1.0));
        }
        return tripLinks;
    }

    /**
     * Class that stores data about a started vehicle trip
     */
    private static class TripStartData {

        /**
         * The start time of the trip
         */
        public final double startTime;

        /**
         * The network mode of the trip
         */
        public final String networkMode;

        /**
         * The driver id, if any
         */
        public final Id driverId;

        /**
         * The link position
         */
        public final double relativePositionOnLink;

        public TripStartData(double startTime, String networkMode,
            Id driverId, double relativePositonOnLink)
        {
            this.startTime = startTime;
            this.networkMode = networkMode;
            this.driverId = driverId;
            this.relativePositionOnLink = relativePositonOnLink;
        }
    }

    /**
     * Class that stores data about starting a person leg
     */
    private static class VehicleLegStartData {

        /**
         * The id of the vehicle the person enters
         */
        public final Id vehicleId;

        /**
         * The start time of the trip
         */
        public final float startTime;

        public VehicleLegStartData(Id vehicleId, float startTime)
        {
            this.vehicleId = vehicleId;
            this.startTime = startTime;
        }
    }

}
