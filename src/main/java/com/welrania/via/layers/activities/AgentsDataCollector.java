/*
 * Builds each agent's activities and legs from a stream of simulation events. Activity start,
 * departure and vehicle-enter events are held per person until the matching end, arrival or leave
 * event arrives. Pending events are keyed by person id, so a second unmatched event of the same
 * kind replaces the first. Activity positions come from the to-node of the event's link, replaced
 * by the event's own coordinates when both are finite. FirstEvent shows the loading panel, and
 * FinalEvent stores still-open activities, computes the layer extent, reports unknown links and
 * clears all per-load state through reset.
 */
package com.welrania.via.layers.activities;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.ActivityStartEvent;
import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.events.PersonEntersVehicleEvent;
import com.welrania.mistam.events.PersonEntersVehicleEventHandler;
import com.welrania.mistam.events.PersonLeavesVehicleEvent;
import com.welrania.mistam.events.PersonLeavesVehicleEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Tuple;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.AgentImpl;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.gui.LongTextDialog;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects input data and stores it in the Agents structure.
 */
class AgentsDataCollector implements TransitDriverStartsEventHandler, ActivityStartEventHandler, ActivityEndEventHandler,
		AgentDepartureEventHandler, AgentArrivalEventHandler, PersonEntersVehicleEventHandler,
		PersonLeavesVehicleEventHandler, FirstEventHandler, FinalEventHandler {

	private static final Logger log = LogManager.getLogger(AgentsDataCollector.class);

	private final ActivitiesLayerImpl layer;

	/**
	 * Maps a transit driver's person id to the vehicle they drive; an entry is removed when that
	 * driver's leg is built at arrival.
	 */
	private final Map<Id, Id> transitDriversAndVehicles = new Object2ObjectOpenHashMap<>(1000);
	/**
	 * Departure time per person, waiting for the matching arrival; NaN is the marker for "no
	 * departure pending".
	 */
	private final Object2FloatMap<Id> departureTimes = new Object2FloatOpenHashMap<>(10000);
	/**
	 * Activity start events waiting for their end event; whatever is left at FinalEvent becomes an
	 * activity with no end time.
	 */
	private final Map<Id, ActivityStartEvent> startEvents = new Object2ObjectOpenHashMap<>(10000);

	/** Map for pairs of enter/leave events, based on agent/person id */
	private final Map<Id, PersonEntersVehicleEvent> enterEvents = new Object2ObjectOpenHashMap<>(10000);
	/**
	 * Completed enter/leave pairs per person, in the order they closed; the person's next arrival
	 * turns them into vehicle usages on the leg.
	 */
	private final Map<Id, List<Tuple<PersonEntersVehicleEvent, PersonLeavesVehicleEvent>>> vehicleEvents = new Object2ObjectOpenHashMap<>(
			10000);

	/**
	 * Link ids referenced by events but absent from the network; a set, so each id is reported
	 * once however often it occurs.
	 */
	private final Set<Id> missingLinks = new ObjectOpenHashSet<>(100);

	public AgentsDataCollector(ActivitiesLayerImpl layer) {
		this.layer = layer;
		// removeFloat returns this default for an absent key, so NaN lets the arrival handler tell
		// "no departure" apart from a real departure at time 0.
		this.departureTimes.defaultReturnValue(Float.NaN);
	}

	/**
	 * Reset any data that accumulated while reading events. Resets instances level fields,
	 * needs to be called for each data loading.
	 */
	public void reset() {
		// handleEvent(FinalEvent) calls this at its end, so the maps start empty for the next
		// load.
		transitDriversAndVehicles.clear();
		departureTimes.clear();
		startEvents.clear();
		enterEvents.clear();
		vehicleEvents.clear();
		missingLinks.clear();
	}

	@Override
	public void handleEvent(TransitDriverStartsEvent event) {
		transitDriversAndVehicles.put(event.getDriverId(), event.getVehicleId());
	}

	@Override
	public void handleEvent(ActivityStartEvent event) {
		startEvents.put(event.getPersonId(), event);
	}

	@Override
	public void handleEvent(ActivityEndEvent event) {
		// Removing the start pairs it with exactly one end, so a later end for the same person
		// cannot reuse it; null means no start was seen for this person.
		ActivityStartEvent startEvent = startEvents.remove(event.getPersonId());
		
		if (startEvent == null) {
            // some agents have no start, but only an end
            Link link = layer.network.getLink(event.getLinkId());
            float x, y;
            // An unknown link is recorded for the final report and gives NaN coordinates, which
            // the event's own finite coordinates may still replace below.
            if (link == null) {
            	missingLinks.add(event.getLinkId());
            	x = Float.NaN;
            	y = Float.NaN;
            } else {
            	x = (float)link.getToNode().getX();
            	y = (float)link.getToNode().getY();
            }
            // Finite coordinates on the end event take precedence over the link's to-node
            // position.
            if (Double.isFinite(event.getX()) && Double.isFinite(event.getY())) {
                x = (float) event.getX();
                y = (float) event.getY();
            }
            AgentImpl agent = layer.scenario.agents().getOrCreate(event.getPersonId());
            // start time is unknown, so it is set to NaN without logging a warning
            Activity activity = new Activity(agent, Float.NaN, (float)event.getTime(), StringCache.get(event.getActType()), x, y);
            if (event.getFacilityId() != null) {
                activity.setFacilityId(event.getFacilityId());
			}
            agent.addActivity(activity);
        }
		if (startEvent != null) {
			Link link = layer.network.getLink(event.getLinkId());
			float x, y;
			if (link == null) {
				missingLinks.add(event.getLinkId());
				x = Float.NaN;
				y = Float.NaN;
			} else {
				x = (float)link.getToNode().getX();
				y = (float)link.getToNode().getY();
			}
			if (Double.isFinite(startEvent.getX()) && Double.isFinite(startEvent.getY())) {
				// override coordinates using stored coordinates of the start act, if available
            	x = (float)startEvent.getX();
            	y = (float)startEvent.getY();
            }
			// Times are narrowed to float. For example, a start at 28800 and an end at 61200 give
			// an activity from 28800 to 61200.
			float fromTime = (float)startEvent.getTime();
			float toTime = (float)event.getTime();
			var agent = layer.scenario.agents().getOrCreate(event.getPersonId());
			var activity = new Activity(agent, fromTime, toTime, StringCache.get(event.getActType()), x, y);
			if (event.getFacilityId() != null) {
				activity.setFacilityId(event.getFacilityId());
			}
			agent.addActivity(activity);
		}
	}

	@Override
	public void handleEvent(AgentDepartureEvent event) {
		// A second departure before any arrival overwrites the first time.
		departureTimes.put(event.getPersonId(), (float)event.getTime());
	}

	@Override
	public void handleEvent(AgentArrivalEvent event) {
		Id personId = event.getPersonId();
		// NaN here means no departure was recorded, and the whole arrival is then skipped without
		// building a leg.
		float dpTime = departureTimes.removeFloat(personId);
		if (!Float.isNaN(dpTime)) {
			AgentImpl agent = layer.scenario.agents().getOrCreate(personId);
			Leg leg = new Leg(dpTime, (float)event.getTime(), event.getTransportMode());
			
			// check pt legs
			List<Tuple<PersonEntersVehicleEvent, PersonLeavesVehicleEvent>> list = vehicleEvents.remove(personId);
			// A non-empty list means the person rode vehicles during this leg, so each enter/leave
			// pair becomes one vehicle usage in recorded order.
			if ((list != null) && (!list.isEmpty())) {
				
				// pt leg
				for (Tuple<PersonEntersVehicleEvent, PersonLeavesVehicleEvent> t : list) {
					PersonEntersVehicleEvent enter = t.getFirst();
					PersonLeavesVehicleEvent leave = t.getSecond();
					leg.addVehicleUsage((float)enter.getTime(), (float)leave.getTime(), enter.getVehicleId());
				}
			} else {
			
				// car or transit driver leg
				Id transitVehicleId = transitDriversAndVehicles.remove(personId);
				
				// always add vehicle usage for car legs, using the person id as vehicle id
				if ("car".equals(event.getTransportMode()) || (transitVehicleId != null)) {
					// A car leg of person p departing at 100 and arriving at 400 gets the usage
					// (100, 400, p); a transit driver gets their mapped vehicle id instead. Other
					// modes without pairs or a driver mapping get no usage.
					if (transitVehicleId == null) {
						leg.addVehicleUsage(dpTime, (float)event.getTime(), personId);
					} else {
						leg.addVehicleUsage(dpTime, (float)event.getTime(), transitVehicleId);
					}
				}
			}
			
			agent.addLeg(leg);
		}
	}

	@Override
	public void handleEvent(PersonEntersVehicleEvent personEntersVehicleEvent) {
		// A second enter before a leave replaces the earlier unmatched one.
		enterEvents.put(personEntersVehicleEvent.getPersonId(), personEntersVehicleEvent);
	}
	
	@Override
	public void handleEvent(PersonLeavesVehicleEvent personLeavesVehicleEvent) {
		Id personId = personLeavesVehicleEvent.getPersonId();
		// A leave event with no pending enter for that person is dropped.
		PersonEntersVehicleEvent enterEvent = enterEvents.remove(personId);
		if (enterEvent != null) {
			List<Tuple<PersonEntersVehicleEvent, PersonLeavesVehicleEvent>> list = vehicleEvents.computeIfAbsent(personId, k -> new ArrayList<>());
			list.add(new Tuple<>(enterEvent, personLeavesVehicleEvent));
		}
	}

	@Override
	public void handleEvent(FirstEvent event) {
		layer.settingsPanel.dataLoadPanel.showLoading(event);
	}

	@Override
	public void handleEvent(FinalEvent event) {

		// store started, but unfinished activities
		log.info("Start finishing Activities");
		// Each start still waiting at the end becomes an activity with NaN end time, positioned
		// the same way as in the activity-end handler.
		for (Map.Entry<Id, ActivityStartEvent> entry : startEvents.entrySet()) {
			ActivityStartEvent startEvent = entry.getValue();
			Link link = layer.network.getLink(startEvent.getLinkId());
			float x, y;
			if (link == null) {
				missingLinks.add(startEvent.getLinkId());
				x = Float.NaN;
				y = Float.NaN;
			} else {
				x = (float)link.getToNode().getX();
				y = (float)link.getToNode().getY();
			}
			if (Double.isFinite(startEvent.getX()) && Double.isFinite(startEvent.getY())) {
				// override coordinates using stored coordinates of the start act, if available
            	x = (float)startEvent.getX();
            	y = (float)startEvent.getY();
            }
			float fromTime = (float)startEvent.getTime();
			float toTime = Float.NaN;
			var agent = layer.scenario.agents().getOrCreate(entry.getKey());
			var activity = new Activity(agent, fromTime, toTime, StringCache.get(startEvent.getActType()), x, y);
			if (startEvent.getFacilityId() != null) {
				activity.setFacilityId(startEvent.getFacilityId());
			}
			agent.addActivity(activity);
		}
		startEvents.clear();

		log.info("Calc extent for Activities");
		// Runs after the open activities are added so that they count toward the extent.
		layer.calcExtent();
		log.info("done");

		// remove loading panel
		layer.settingsPanel.dataLoadPanel.hidePanel();

		// this must be done after everything is added
		layer.scenario.agents().modified();

		// One dialog lists every unknown link id, one per line. A single id is worded "One link",
		// otherwise "A total of N links".
		if (!missingLinks.isEmpty()) {
			StringBuilder linkIdText = new StringBuilder(missingLinks.size() * 10);
			for (Id linkId : missingLinks) {
				linkIdText.append(linkId.toString());
				linkIdText.append(IOUtils.NATIVE_NEWLINE);
			}
			String start;
			if (missingLinks.size() == 1) {
				start = "One link";
			} else {
				start = "A total of " + missingLinks.size() + " links";
			}
			new LongTextDialog("Loading Activities").display(start + " referenced by the events could not be found in the network.",
					linkIdText.toString());
			missingLinks.clear();
		}
		
		// reset, to free as much memory as possible
		reset();
	}
	
}
