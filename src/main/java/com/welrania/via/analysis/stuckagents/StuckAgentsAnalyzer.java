/*
 * Replays an event stream of persons, vehicles and transit stops to count the persons who end up
 * stuck, and breaks them down by leg mode, hour, link and transit stop. Each event handler updates
 * per-person and per-vehicle records, plus the list of persons currently in each vehicle, so that
 * link events move every passenger along with the vehicle. Transit arrival and departure events
 * build a table of the latest time any vehicle left one stop and later reached another. getResult
 * must run after the whole stream has been read; it also treats every person still travelling as
 * stuck. printResult writes the Result to standard output, and main connects one analyzer to a
 * distributor and streams a file through it.
 */
package com.welrania.via.analysis.stuckagents;

import com.welrania.mistam.events.ActivityEndEvent;
import com.welrania.mistam.events.ActivityEndEventHandler;
import com.welrania.mistam.events.ActivityStartEvent;
import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.AgentArrivalEvent;
import com.welrania.mistam.events.AgentArrivalEventHandler;
import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.AgentStuckEvent;
import com.welrania.mistam.events.AgentStuckEventHandler;
import com.welrania.mistam.events.AgentWaitingForPtEvent;
import com.welrania.mistam.events.AgentWaitingForPtEventHandler;
import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.LinkLeaveEvent;
import com.welrania.mistam.events.LinkLeaveEventHandler;
import com.welrania.mistam.events.MatsimEventsReader;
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
import com.welrania.mistam.events.VehicleEntersTrafficEvent;
import com.welrania.mistam.events.VehicleEntersTrafficEventHandler;
import com.welrania.mistam.events.VehicleLeavesTrafficEvent;
import com.welrania.mistam.events.VehicleLeavesTrafficEventHandler;
import com.welrania.utils.MemoryObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class StuckAgentsAnalyzer implements
		AgentStuckEventHandler,
		LinkEnterEventHandler,
		LinkLeaveEventHandler,
		AgentDepartureEventHandler,
		AgentArrivalEventHandler,
		VehicleLeavesTrafficEventHandler,
		VehicleEntersTrafficEventHandler,
		PersonEntersVehicleEventHandler,
		PersonLeavesVehicleEventHandler,
		TransitDriverStartsEventHandler,
		ActivityStartEventHandler,
		ActivityEndEventHandler
		,AgentWaitingForPtEventHandler
		,VehicleArrivesAtFacilityEventHandler
		,VehicleDepartsAtFacilityEventHandler
{

	// helper data structures:
	private final Map<Id, List<Id>> vehiclePassengers = new HashMap<Id, List<Id>>();

	/**
	 * Ids that received an explicit stuck event; being a set, repeated stuck events for one person
	 * add to stuckPersonCount only once.
	 */
	private final Set<Id> stuckPersons = new HashSet<Id>();
	/**
	 * Filled lazily by getPerson from every person-related handler, so its size is the number of
	 * distinct persons seen in any event.
	 */
	private final Map<Id, PersonData> personData = new HashMap<Id, PersonData>();
	/**
	 * Filled only by the vehicle enters/leaves traffic handlers, so vehicleCount counts only
	 * vehicles that appeared in those events.
	 */
	private final Map<Id, VehicleData> vehicleData = new HashMap<Id, VehicleData>();
	/**
	 * Vehicle id to (stop id to time the vehicle last departed that stop); it is cleared when a
	 * transit driver starts, so it holds only the stops of the vehicle's current run.
	 */
	private final Map<Id, Map<Id,Double>> departuresPerVehicle = new HashMap<>();
	/**
	 * Arrival stop id to (departure stop id to the latest departure time from it by any vehicle
	 * that later reached the arrival stop). It is keyed by destination first, so lookups go
	 * destination stop, then waiting stop.
	 */
	private final Map<Id, Map<Id,Double>> latestConnections = new HashMap<>();
	/**
	 * Filled inside getResult and keyed by person id, so a person appears at most once; nothing in
	 * getResult clears it.
	 */
	private final Map<Id, PersonData> stuckAtTransitstop = new HashMap<>();

	
	
	// actually process events:

	@Override
	public void handleEvent(final LinkEnterEvent event) {
		// Only persons registered through PersonEntersVehicleEvent are in the list, so a vehicle
		// nobody boarded moves no one.
		for (Id passenger : getPassengers(event.getVehicleId())) {
			PersonData p = getPerson(passenger);
			p.currentLinkId = event.getLinkId();
			p.lastSeen = event.getTime();
		}
	}

	@Override
	public void handleEvent(final LinkLeaveEvent event) {
		for (Id passenger : getPassengers(event.getVehicleId())) {
			PersonData p = getPerson(passenger);
			// A null link marks the person as between links; getResult counts a person per link
			// only when this is non-null.
			p.currentLinkId = null;
			p.lastSeen = event.getTime();
		}
	}

	@Override
	public void handleEvent(final VehicleEntersTrafficEvent event) {
		// Only the time is stored, but the lookup also registers the vehicle, which is what
		// vehicleCount measures.
		getVehicle(event.getVehicleId()).lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final VehicleLeavesTrafficEvent event) {
		getVehicle(event.getVehicleId()).lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final PersonEntersVehicleEvent event) {
		getPassengers(event.getVehicleId()).add(event.getPersonId());

		PersonData p = getPerson(event.getPersonId());
		p.currentVehicleId = event.getVehicleId();
		p.lastSeen = event.getTime();
		// Boarding ends any wait, so a boarded person is no longer counted at a stop or checked
		// for later connections.
		p.waitingAtStop = null;
		p.destinationStop = null;
	}

	@Override
	public void handleEvent(final PersonLeavesVehicleEvent event) {
		// List removal drops the first matching entry only.
		getPassengers(event.getVehicleId()).remove(event.getPersonId());

		PersonData p = getPerson(event.getPersonId());
		// The waiting and destination stops were already cleared at boarding, so alighting leaves
		// the person with no stop.
		p.currentVehicleId = null;
		p.lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final AgentStuckEvent event) {
		StuckData stuck = new StuckData();
		stuck.time = event.getTime();
		stuck.link = event.getLinkId();

		PersonData p = getPerson(event.getPersonId());
		p.stuck = stuck;
		p.isStuck = true;

		// Stuck is recorded both on the person and in the set; getResult starts its count from the
		// set size.
		stuckPersons.add( event.getPersonId() );
	}

	@Override
	public void handleEvent(final AgentDepartureEvent event) {
		PersonData data = getPerson(event.getPersonId());
		data.currentLinkId = event.getLinkId();
		// The mode remains until arrival and becomes the person's mode bucket in getResult.
		data.currentLegMode = event.getTransportMode();
		data.travelling = true;
		data.lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final AgentArrivalEvent event) {
		PersonData data = getPerson(event.getPersonId());
		data.currentLinkId = event.getLinkId();
		// With a null mode, a stuck person falls into the "-" bucket in getResult.
		data.currentLegMode = null;
		data.travelling = false;
		data.lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final ActivityStartEvent event) {
		PersonData data = getPerson(event.getPersonId());
		data.atActivity = true;
		data.currentActivityType = event.getActType();
		// Every handler advances lastSeen, and getResult uses it as the hour bin for a stuck
		// person.
		data.lastSeen = event.getTime();
	}

	@Override
	public void handleEvent(final ActivityEndEvent event) {
		PersonData data = getPerson(event.getPersonId());
		data.atActivity = false;
		data.lastSeen = event.getTime();
	}


	@Override
	public void handleEvent(TransitDriverStartsEvent event) {
		// Clearing when a driver starts means stops served on an earlier run of the same vehicle
		// cannot produce connections for the new run; computeIfAbsent creates the map on first
		// use.
		departuresPerVehicle.computeIfAbsent( event.getVehicleId(), vId -> new HashMap<>() ).clear();
	}


	@Override
	public void handleEvent(AgentWaitingForPtEvent event) {
		PersonData data = getPerson(event.getAgentId());
		data.waitingAtStop = event.getWaitingStopId();
		data.destinationStop = event.getDestinationStopId();
	}


	@Override
	public void handleEvent(VehicleArrivesAtFacilityEvent event) {
		// Every stop this vehicle has already left in its current run gains a connection to the
		// stop it has now reached. Example: departs A at 100, departs B at 200, arrives at C gives
		// C to {A to 100, B to 200}.
		Map<Id, Double> departures = departuresPerVehicle.computeIfAbsent( event.getVehicleId(), vId -> new HashMap<>() );
		for( Map.Entry<Id,Double> e : departures.entrySet() ) {
			Id fromStopId = e.getKey();
			double depTime = e.getValue();
			// compute keeps the maximum across vehicles: with 300 already stored and a new 250,
			// 300 stays.
			latestConnections.computeIfAbsent( event.getFacilityId(), fId -> new HashMap<>() )
			.compute( fromStopId, (fId, t) -> t==null ? depTime : Math.max(t, depTime) );
		}
	}

	@Override
	public void handleEvent(VehicleDepartsAtFacilityEvent event) {
		// Visiting the same stop twice in one run overwrites its entry, so the later departure
		// counts.
		departuresPerVehicle
		.computeIfAbsent( event.getVehicleId(), vId -> new HashMap<>() )
		.put( event.getFacilityId(), event.getTime() );
	}


	// helper functions:

	private PersonData getPerson(final Id personId) {
		// PersonData::new works as the mapping function because its constructor takes the id, so
		// the new record carries its own person id.
		return this.personData.computeIfAbsent(personId, PersonData::new);
	}

	private VehicleData getVehicle(final Id vehicleId) {
		return this.vehicleData.computeIfAbsent(vehicleId, VehicleData::new);
	}

	private List<Id> getPassengers(final Id vehicleId) {
		// An empty list is created and stored even for lookups by the link handlers.
		return this.vehiclePassengers.computeIfAbsent(vehicleId, k -> new ArrayList<Id>());
	}

	// postprocessing to detect and interpret stuck agents:

	public Result getResult() {
		// Counts cover everything seen so far, so this should run only after the full stream.
		Result result = new Result();
		result.personCount = this.personData.size();
		result.vehicleCount = this.vehicleData.size();

		result.stuckPersonCount = this.stuckPersons.size();

		for (PersonData p : this.personData.values()) {
			// Someone still on a leg at the end of the stream, with no stuck event, is counted as
			// stuck and marked so the checks below include them.
			if (p.travelling && !p.isStuck) {
				p.isStuck = true;
				result.stuckPersonCount++;
			}

			if (p.isStuck) {
				// "-" collects stuck persons who are not on a leg.
				String mode = p.currentLegMode==null ? "-" : p.currentLegMode;

				// Whole-hour bin from lastSeen in seconds: 7250 / 3600 = 2.01, which truncates to
				// bin 2.
				int timebin = (int) (p.lastSeen/3600.0);
										
				result.modeCounts.compute(mode, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
				result.timeCounts.compute(timebin, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
				result.timeModeCounts.computeIfAbsent(timebin, (k) -> new TreeMap<>())
				.compute(mode, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
				// Only persons on a link who are not waiting at a stop count per link. Each link
				// records per-mode counts plus "_sum", which printResult sorts by.
				if( p.currentLinkId != null && p.waitingAtStop == null ) {
					result.linkCounts.computeIfAbsent(p.currentLinkId, (k) -> new HashMap<>(8))
					.compute(mode, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
					result.linkCounts.computeIfAbsent(p.currentLinkId, (k) -> new HashMap<>(8))
					.compute("_sum", (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);				
				}
				if( p.waitingAtStop != null ) {
					result.ptStopCounts.compute(p.waitingAtStop, (k,oldVal) -> oldVal==null ? 1 : oldVal+1);
					result.ptStopTimeCounts.compute(timebin, (k,oldVal) -> oldVal==null ? 1 : oldVal+1);
					// Latest departure from the waiting stop among vehicles that reached the
					// destination stop; -1 when no such trip was seen, which never beats a
					// non-negative lastSeen.
					double latestConnection = latestConnections.getOrDefault(p.destinationStop, Collections.emptyMap()).getOrDefault(p.waitingAtStop, -1.);
					// Example: lastSeen 30000 and latest departure 31000 gives true; a vehicle
					// served this pair after the person was last seen.
					boolean hasLaterConnection = latestConnection > p.lastSeen; 
					if( hasLaterConnection  ) {
						result.ptStopTimeCountsWithLaterConnection.compute(timebin, (k,oldVal) -> oldVal==null ? 1 : oldVal+1);
					}
				}
				// This selects pt-mode persons who are not in a vehicle, unlike the waiting-stop
				// test above. currentLinkId may be null, and the HashMap below accepts null as a
				// key.
				if( mode.equals("pt") && p.currentVehicleId == null ) {
					stuckAtTransitstop.put(p.personId, p);
					result.ptTimeCounts.compute(timebin, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
					result.ptstopLinkCounts.compute(p.currentLinkId, (k, oldVal) -> oldVal == null ? 1 : oldVal + 1);
				}
			}
		}
		
		// Repeats the later-connection test from the loop, but over the pt persons outside
		// vehicles instead of persons with a waiting stop.
		int hasLaterCounter = 0 ; 
		for( PersonData p : stuckAtTransitstop.values() ) {
			double latestConnection = latestConnections.getOrDefault(p.destinationStop, Collections.emptyMap()).getOrDefault(p.waitingAtStop, -1.);
			boolean hasLaterConnection = latestConnection > p.lastSeen; 
			if( hasLaterConnection ) {
				hasLaterCounter++;
			}
		}
		result.stuckPtPaxWithLaterConnectionCount = hasLaterCounter;
		result.stuckAtTransitstopCount = stuckAtTransitstop.size();

		return result;
	}


	// result representation:

	public static class Result {
		public int personCount;
		public int vehicleCount;
		public int stuckPersonCount;
		public int stuckAtTransitstopCount;
		public int stuckPtPaxWithLaterConnectionCount;
		
		/**
		 * Link id to mode to count; every inner map also holds "_sum", the total over modes for
		 * that link.
		 */
		public Map<Id, Map<String,Integer>> linkCounts = new HashMap<>();
		/**
		 * A TreeMap keeps the modes sorted, which fixes the column order of the per-link table in
		 * printResult.
		 */
		public Map<String, Integer> modeCounts = new TreeMap<>();
		/**
		 * Hour bin to count; the TreeMap makes printing go in ascending hour order.
		 */
		public Map<Integer, Integer> timeCounts = new TreeMap<>();
		public Map<Integer, Map<String,Integer>> timeModeCounts = new TreeMap<>();
		public Map<Integer, Integer> ptTimeCounts = new TreeMap<>();
		/**
		 * Link of each stuck pt person outside a vehicle; may include a null key.
		 */
		public Map<Id, Integer> ptstopLinkCounts = new HashMap<>();
		/**
		 * Waiting stop id to the number of stuck persons waiting there.
		 */
		public Map<Id, Integer> ptStopCounts = new HashMap<>();
		public Map<Integer, Integer> ptStopTimeCounts = new TreeMap<>();
		public Map<Integer, Integer> ptStopTimeCountsWithLaterConnection = new TreeMap<>();
	}
	
	/**
	 * Reads only the given Result, so it can print any Result without an analyzer.
	 */
	public static void printResult(Result result) {
		System.out.println();
		System.out.println("Total persons: " + result.personCount);
		System.out.println("Total vehicles: " + result.vehicleCount);
		System.out.println("STUCK persons: " + result.stuckPersonCount);

		// Snapshot of the sorted mode names that sets the table columns; a link without a mode
		// prints 0 through getOrDefault.
		String[] modes = result.modeCounts.keySet().toArray(new String[0]);

		// print results:

		System.out.println();
		System.out.println("per mode:");
		int sum = 0;
		for (Map.Entry<String, Integer> e : result.modeCounts.entrySet()) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			sum += e.getValue();
		}
		System.out.println("  sum  " + sum);

		System.out.println();
		System.out.println("per hour:");
		sum = 0;
		for (Map.Entry<Integer, Integer> e : result.timeCounts.entrySet()) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			sum += e.getValue();
		}
		System.out.println("  sum  " + sum);

		System.out.println();
		System.out.println("per link:");

		System.out.print(String.format("%-20s", "linkId"));
		System.out.print(String.format("%10s", "total"));
		for (String mode : modes) {
			System.out.print(String.format("%10s", mode));
		}
		System.out.println();

		List<Map.Entry<Id, Map<String, Integer>>> list = new ArrayList<>(result.linkCounts.entrySet());
		// Descending by "_sum"; every link entry has one, because getResult always adds "_sum"
		// along with a mode.
		list.sort((e1, e2) -> Integer.compare(e2.getValue().get("_sum"), e1.getValue().get("_sum")));
		
		int count = 0;
		for (Map.Entry<Id, Map<String, Integer>> e : list) {
			System.out.print(String.format("%-20s", e.getKey()));

			Map<String, Integer> modeValues = e.getValue();

			System.out.print(String.format("%10d", modeValues.get("_sum")));

			for (String mode : modes) {
				System.out.print(String.format("%10d", modeValues.getOrDefault(mode, 0)));
			}

			System.out.println();
			
			// count reaches 21 on the 21st row, so at most 21 links are printed.
			if( ++count > 20 ) {
				break;
			}
		}
		
		System.out.println();
		System.out.println("Transit passengers stuck at stops: " + result.stuckAtTransitstopCount);

		System.out.println();
		System.out.println("Transit per hour:");
		sum = 0;
		for (Map.Entry<Integer, Integer> e : result.ptTimeCounts.entrySet()) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			sum += e.getValue();
		}
		System.out.println("  sum  " + sum);

		System.out.println();
		System.out.println("Transit passengers at stops per link:");
		List<Map.Entry<Id, Integer>> ptList = new ArrayList<>(result.ptstopLinkCounts.entrySet());
		// Descending by count; the same 21-row limit follows.
		ptList.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
		count = 0;
		for (Map.Entry<Id, Integer> e : ptList) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			if( ++count > 20 ) {
				break;
			}
		}
		
		System.out.println();
		System.out.println("Transit passengers at stops:");
		List<Map.Entry<Id, Integer>> list2 = new ArrayList<>(result.ptStopCounts.entrySet());
		// Stops sorted by descending count, limited to 21 rows like the link lists.
		list2.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));
		count = 0;
		for (Map.Entry<Id, Integer> e : list2) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			if( ++count > 20 ) {
				break;
			}
		}

		System.out.println();
		System.out.println("Transit passengers at stops per hour:");
		sum = 0;
		for (Map.Entry<Integer, Integer> e : result.ptStopTimeCounts.entrySet()) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			sum += e.getValue();
		}
		System.out.println("  sum  " + sum);

		System.out.println();
		System.out.println("Transit passengers at stops per hour with later connections available:");
		sum = 0;
		for (Map.Entry<Integer, Integer> e : result.ptStopTimeCountsWithLaterConnection.entrySet()) {
			System.out.println("  " + e.getKey() + "  " + e.getValue());
			sum += e.getValue();
		}
		System.out.println("  sum  " + sum);
		// The total over the pt persons outside vehicles, not over the waiting-stop group summed
		// just above.
		System.out.println("# agents that would have had a later connection: " + result.stuckPtPaxWithLaterConnectionCount );

		System.out.println("done.");
	}

	

	// helper structures:

	private static class StuckData {
		public double time;
		public Id link;
	}

	private static class PersonData {
		public final Id personId;
		/**
		 * Time of the latest event involving this person; it stays 0 if no event carried a time.
		 */
		double lastSeen = 0;
		boolean isStuck = false;
		boolean inVehicle = false;
		boolean travelling = false;
		boolean atActivity = false;
		String currentLegMode = null;
		String currentActivityType = null;
		Id currentVehicleId = null;
		Id currentLinkId = null;
		StuckData stuck = null;
		/**
		 * Set by the waiting-for-pt handler and cleared on boarding; a non-null value means the
		 * person was still waiting when last seen.
		 */
		Id waitingAtStop = null;
		Id destinationStop = null;


		public PersonData(final Id personId) {
			this.personId = personId;
		}
	}

	private static class VehicleData {
		public final Id vehicleId;
		double lastSeen = 0;

		public VehicleData(final Id vehicleId) {
			this.vehicleId = vehicleId;
		}
	}



	public static void main(String[] args) {
		{
			// The observer is started and its reference dropped at the end of this block.
			MemoryObserver observer = new MemoryObserver();
			observer.start(20);
		}

		String eventsFilename = "/path/to/output_events.xml.gz" ;

		StuckAgentsAnalyzer analysis = new StuckAgentsAnalyzer();

		EventsDistributor events = new EventsDistributorImpl();
		// One instance is registered once and handles every event type it implements.
		events.addEventHandler(analysis);

		// launch computation:

		FilePositionReporter fpr = new FilePositionReporter(5000);
		fpr.addObserver(
			(position, fileLength, isOpen) -> {
				// Prints progress as a percentage with at most one decimal place.
				System.out.println((double) (1000 * position / fileLength) / 10.0 + "%");
			});
		// The whole stream is read before getResult runs; this is required because
		// still-travelling persons are judged only at the end.
		new MatsimEventsReader().streamEventsFromFile(eventsFilename, events, fpr);

		printResult( analysis.getResult() );
	}


}
