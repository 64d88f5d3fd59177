/*
 * Streams an events file through type-specific handlers that rebuild each person's activities and
 * legs into an AgentPlanElements store and each vehicle's link entries into a VehicleNetworkRoutes
 * store, logging heap usage as it goes. The reader pushes every parsed event to the distributor,
 * which calls the anonymous handlers; these share three maps that pair start or departure events
 * with the end or arrival events that follow them, and link persons to the vehicle they entered.
 * The network is read first because the activity-end handler looks up link coordinates in it.
 * After streaming, still-open activities are flushed, both stores are locked and memory is
 * measured again, and only then are sample plan elements printed with their link routes.
 */
package com.welrania.via.data.timedattribute;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.ActivityStartEvent;
import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.MatsimNetworkReader;
import com.welrania.via.data.network.Network;
import com.welrania.utils.data.FilePositionObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Try reading a large events xml file and storing up to vehicle leg data into
 * the buffered attributes. Check RAM consumption.
 */
public class Test {

    private static final Logger log = LogManager.getLogger(Test.class);

    public static void main(final String[] args) throws IOException {

        // Loaded before any event is read, because the activity-end handler resolves each
        // activity's link to coordinates.
        final Network network = new MatsimNetworkReader().readFile("/data/vis/zrh/output_network.xml.gz");

        // Per-person activities and legs, filled by the activity-end and arrival handlers and by
        // the flush after streaming.
        final AgentPlanElements data = new AgentPlanElements();
        // Per-vehicle link entries, keyed by vehicle id, or by person id when a link-enter event
        // carries no vehicle.
        final VehicleNetworkRoutes routes = new VehicleNetworkRoutes();

        // pending activity starts and departures, keyed by person id
        final Map<String, ActivityStartEvent> actStarts = new HashMap<String, ActivityStartEvent>();
        // Holds at most one open departure per person string id; the arrival handler removes it to
        // get the leg's start time.
        final Map<String, AgentDepartureEvent> departures = new HashMap<String, AgentDepartureEvent>();

        // for translating person to vehicle ids
        final Map<Id, Id> person2VehicleId = new HashMap<Id, Id>();

        // Dispatches each event the reader parses to the handlers registered for its type.
        final EventsDistributorImpl events = new EventsDistributorImpl();
        events.addEventHandler(new ActivityStartEventHandler() {
            public void reset() {
            }

            public void handleEvent(final ActivityStartEvent e) {
                // A second start for the same person before an end replaces the first, so only the
                // latest start is paired.
                actStarts.put(e.getPersonId().toString(), e);
            }
        });
        events.addEventHandler(new ActivityEndEventHandler() {
            public void reset() {
            }

            public void handleEvent(final ActivityEndEvent e) {
                // Removing the start pairs it with this end; an end with no pending start, such as
                // a person's first activity, gets start time 0.
                final ActivityStartEvent start = actStarts.remove(e.getPersonId().toString());
                Link link = network.getLink(e.getLinkId());
                // Coordinates stay NaN when the link id is not found in the network.
                float x = Float.NaN;
                float y = Float.NaN;
                if (link != null) {
                    x = (float) link.getToNode().getX();
                    y = (float) link.getToNode().getY();
                }
                // Times are narrowed from double to float; for example, a start at 28800 and an
                // end at 32400 become an activity spanning 28800 to 32400 at the link's to-node.
                data.addActivity(e.getPersonId(), e.getActType(), start == null ? 0 : (float) start.getTime(), (float) e.getTime(), x, y);
            }
        });
        events.addEventHandler(new AgentDepartureEventHandler() {
            public void reset() {
            }

            public void handleEvent(final AgentDepartureEvent e) {
                departures.put(e.getPersonId().toString(), e);
            }
        });
        events.addEventHandler(new AgentArrivalEventHandler() {
            public void reset() {
            }

            public void handleEvent(final AgentArrivalEvent e) {
                final String agentId = e.getPersonId().toString();
                // Removing the mapping means a later leg without its own vehicle-entry event does
                // not reuse this vehicle.
                Id vehicleId = person2VehicleId.remove(e.getPersonId());
                if (vehicleId == null) {
                    // Falls back to the person id, the same fallback the link-enter handler uses,
                    // so a later route query with this leg's vehicle id finds that person's link
                    // entries.
                    vehicleId = e.getPersonId();
                }
                final AgentDepartureEvent dep = departures.remove(agentId);
                data.addLeg(e.getPersonId(), e.getTransportMode(), (float) dep.getTime(), (float) e.getTime(), vehicleId);
            }
        });
        events.addEventHandler(new PersonEntersVehicleEventHandler() {
            public void reset() {
            }

            public void handleEvent(final PersonEntersVehicleEvent e) {
                // A later entry by the same person overwrites the earlier vehicle until the next
                // arrival consumes it.
                person2VehicleId.put(e.getPersonId(), e.getVehicleId());
            }
        });

        events.addEventHandler(new LinkEnterEventHandler() {
            public void reset() {
            }

            public void handleEvent(final LinkEnterEvent e) {
                Id vehId = e.getVehicleId();
                if (vehId == null) {
                    vehId = e.getPersonId();
                }
                // Entries are appended in event order, which is the order used later to stop at
                // the first entry after a leg's end time.
                routes.addLinkEnter(vehId, (float) e.getTime(), e.getLinkId());
            }
        });

        // now read the file
        FilePositionReporter reporter = new FilePositionReporter();
        reporter.addObserver(new FilePositionObserver() {

            @Override
            public void filePosition(long position, long fileLength, boolean isOpen) {
                log.info("");
                // Progress in percent with two decimals: position 1234 of length 10000 gives 1234
                // * 10000 / 10000 = 1234, then / 100.0 = 12.34.
                System.out.println((position * 10000 / fileLength) / 100.0);
                long totalMem = Runtime.getRuntime().totalMemory();
                long freeMem = Runtime.getRuntime().freeMemory();
                // Used heap is the memory currently reserved by the JVM minus the part of it that
                // is still free.
                long usedMem = totalMem - freeMem;
                System.out.println("   used RAM: " + usedMem + "B = " + (usedMem / 1024) + "kB = " + (usedMem / 1024 / 1024) + "MB  free: " + freeMem
                        + "B = " + (freeMem / 1024 / 1024) + "MB  total: " + totalMem + "B = " + (totalMem / 1024 / 1024) + "MB");
            }
        });

        new MatsimEventsReader().streamEventsFromFile("/data/vis/zrh/100.events.xml.gz", events, reporter);

        // Activities that started but never ended, typically each person's last one, are stored
        // with a NaN end time and coordinates 0/0.
        for (Map.Entry<String, ActivityStartEvent> e : actStarts.entrySet()) {
            ActivityStartEvent start = e.getValue();
            data.addActivity(start.getPersonId(), start.getActType(), (float) start.getTime(), Float.NaN, 0f, 0f);
        }
        // Cleared so the count logged after locking only reflects unmatched starts that were never
        // flushed.
        actStarts.clear();

        log.info("finished parsing events...");
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long usedMem = totalMem - freeMem;
        log.info("   used RAM: " + usedMem + "B = " + (usedMem / 1024) + "kB = " + (usedMem / 1024 / 1024) + "MB  free: " + freeMem + "B = "
                + (freeMem / 1024 / 1024) + "MB  total: " + totalMem + "B = " + (totalMem / 1024 / 1024) + "MB");

        // now do a garbage collecting sweep, see how much RAM is really used
        log.info("doing gc...");
        // System.gc is only a request to the JVM, so it is repeated to make a full collection
        // before the measurement more likely.
        System.gc();
        System.gc();
        System.gc();
        totalMem = Runtime.getRuntime().totalMemory();
        freeMem = Runtime.getRuntime().freeMemory();
        usedMem = totalMem - freeMem;
        log.info("   used RAM: " + usedMem + "B = " + (usedMem / 1024) + "kB = " + (usedMem / 1024 / 1024) + "MB  free: " + freeMem + "B = "
                + (freeMem / 1024 / 1024) + "MB  total: " + totalMem + "B = " + (totalMem / 1024 / 1024) + "MB");

        log.info("locking data...");
        // Locking happens after every add, and memory is measured again to compare against the
        // unlocked state.
        data.lock();
        log.info("locking routes...");
        routes.lock();

        log.info("doing gc...");
        System.gc();
        System.gc();
        System.gc();
        totalMem = Runtime.getRuntime().totalMemory();
        freeMem = Runtime.getRuntime().freeMemory();
        usedMem = totalMem - freeMem;
        log.info("   used RAM: " + usedMem + "B = " + (usedMem / 1024) + "kB = " + (usedMem / 1024 / 1024) + "MB  free: " + freeMem + "B = "
                + (freeMem / 1024 / 1024) + "MB  total: " + totalMem + "B = " + (totalMem / 1024 / 1024) + "MB");

        log.info("# activity starts in map: " + actStarts.size());
        // Any departure still here had no matching arrival, so it never became a leg.
        log.info("# departures in map: " + departures.size());

        // now print some data
        log.info("some example data:");

        // Prints every link entry it is given and returns true, so the route iteration never stops
        // early.
        VehicleNetworkRoutes.RouteEntriesIterator rIterator = new VehicleNetworkRoutes.RouteEntriesIterator() {

            @Override
            public boolean enterLink(float time, String linkId) {
                log.info("      link " + linkId + " @ " + Time.writeTime(time));
                return true;
            }
        };

        AgentPlanElements.PlanElementsIterator iterator = new AgentPlanElements.PlanElementsIterator() {

            @Override
            public boolean leg(float startTime, float endTime, String legMode, Id vehicleId, int tripNumber) {
                log.info("     LEG: " + Time.writeTime(startTime) + " - " + Time.writeTime(endTime) + "  " + legMode + "  veh= "
                        + vehicleId + "  trip=" + tripNumber);
                // Only entries timed between the leg's start and end are passed on, and iteration
                // stops at the first entry after the end, so each leg prints just its own links.
                routes.iterateRouteEntries(vehicleId, startTime, endTime, rIterator);
                return true;
            }

            @Override
            public boolean activity(float startTime, float endTime, String activityType, float x, float y, Id facilityId) {
                log.info("     ACT: " + Time.writeTime(startTime) + " - " + Time.writeTime(endTime) + "  " + activityType + " [" + x + "/"
                        + y + "]");
                return true;
            }
        };
        // Prints the plan elements stored under indices 0 to 9.
        for (int i = 0; i < 10; i++) {
            log.info("  IDX " + i);
            data.iterateEntries(i, iterator);
        }
    }
}
