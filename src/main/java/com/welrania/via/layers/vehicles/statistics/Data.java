/*
 * Turns per-vehicle attribute intervals into step series for the statistics charts. One set of
 * series gives, for each rounded occupancy level, how many of the chosen vehicles carry that load
 * over time. Another gives how many of them are en route. update chooses the vehicle ids from a
 * filter set and passes each vehicle's values through listener objects that record +1/-1 changes
 * keyed by second. It then sorts those changes by time and sums them into cumulative counts, which
 * the getters expose.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteValueListener2;
import com.welrania.via.data.attributes.NumericValueListener2;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.MatchAllIdSet;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleIsEnRouteAttribute;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.layers.vehicles.VehiclesLayerImpl;
import com.welrania.via.layers.vehicles.occupancy.VehicleOccupancyAttribute;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Data
{
	private static final Logger log = LogManager.getLogger(Data.class);
	
	/**
	 * One step series per occupancy level: counts[i] is the number of vehicles at this level from
	 * timestamps[i] until the next timestamp, and timestamps ascend.
	 */
	static class VehicleOccupancyData
	{
		final int occupancy;
		final int[] timestamps;
		final int[] counts;
		
		public VehicleOccupancyData(int occupancy, int size)
		{
			this.occupancy = occupancy;
			timestamps = new int[size];
			counts = new int[size];
		}
	}
	
	/**
	 * Same step-series shape as the occupancy data; vehicles is the number of vehicle ids the
	 * series was built from.
	 */
	static class VehicleEnRouteData
	{
		final int vehicles;
		final int[] timestamps;
		final int[] counts;
		
		public VehicleEnRouteData(int vehicles, int size)
		{
			this.vehicles = vehicles;
			timestamps = new int[size];
			counts = new int[size];
		}
	}
	
	private final Scenario scenario;
	
	private List<VehicleOccupancyData> vehicleOccupancyData = new ArrayList<>();
	private VehicleEnRouteData vehicleEnRouteData = new VehicleEnRouteData(0, 0);
	
	public Data(Scenario scenario)
	{
		this.scenario = scenario;
	}
	
	public List<VehicleOccupancyData> getVehicleOccupancyData()
	{
		return Collections.unmodifiableList(vehicleOccupancyData);
	}
	
	public VehicleEnRouteData getVehicleEnRouteData()
	{
		return vehicleEnRouteData;
	}
	
	/**
	 * Clearing first empties any list view returned earlier by getVehicleOccupancyData, because
	 * the calculation then installs a new list instead of refilling this one.
	 */
	void update(IdSet idSet, boolean exclude)
	{
		vehicleOccupancyData.clear();
		calculateVehicleOccupancyFromAttribute(idSet, exclude);
		calculateVehiclesEnRouteFromAttribute(idSet, exclude);
	}
	
	/**
	 * True whenever the occupancy attribute exists, even if the en-route attribute is missing, in
	 * which case the occupancy list stays empty.
	 */
	public boolean hasVehicleLoadData()
	{
		VehicleOccupancyAttribute occupancyAttribute = getVehicleOccupancyAttribute();
		return (occupancyAttribute != null);
	}
	
	private void calculateVehicleOccupancyFromAttribute(IdSet idSet, boolean exclude)
	{
		VehicleIsEnRouteAttribute enRouteAttribute = getVehicleIsEnRouteAttribute();
		VehicleOccupancyAttribute occupancyAttribute = getVehicleOccupancyAttribute();
		
		if (occupancyAttribute == null || enRouteAttribute == null)
		{
			// No need to keep old state anymore
			vehicleOccupancyData = new ArrayList<>();
			return;
		}
		
		List<VehicleOccupancyData> vehicleOccupancyData = new ArrayList<>();
		
		// Iterate over values and calculate occupancy changes
		VehicleOccupancyValueListener listener = new VehicleOccupancyValueListener();
		Set<Id> vehicleIds = getVehicleIdsToHandle(idSet, exclude);
		// setId resets the listener's per-vehicle events, and en-route values are listed before
		// occupancy values because a zero-occupancy interval is clipped against the en-route
		// intervals already collected for that same vehicle.
		vehicleIds.forEach(id -> {
			listener.setId(id);
			enRouteAttribute.listValues(id, listener);
			occupancyAttribute.listValues(id, listener);
		});
		
		// Integrate occupancy changes to totals
		listener.occupancyChangesMap.entrySet().forEach(entry -> {
			Map<Integer, Integer> sortedMap = createSortedMap(entry.getValue());
			VehicleOccupancyData data = new VehicleOccupancyData(entry.getKey(), sortedMap.size());
			// AtomicInteger only gives the lambda a mutable counter; e.g. changes {0:0, 100:+1,
			// 200:+1, 300:-1} become timestamps [0,100,200,300] and counts [0,1,2,1].
			AtomicInteger index = new AtomicInteger(0);
			AtomicInteger accumulatedCount = new AtomicInteger(0);
			sortedMap.entrySet().forEach(e -> {
				int i = index.getAndIncrement();
				data.timestamps[i] = e.getKey();
				data.counts[i] = accumulatedCount.addAndGet(e.getValue());
			});
			vehicleOccupancyData.add(data);
		});
		
		// Sort by occupancy
		vehicleOccupancyData.sort(new Comparator<VehicleOccupancyData>()
		{
			@Override
			public int compare(VehicleOccupancyData d1, VehicleOccupancyData d2)
			{
				return Integer.compare(d1.occupancy, d2.occupancy);
			}
		});
		
		this.vehicleOccupancyData = vehicleOccupancyData;
	}
	
	/**
	 * Needs only the en-route attribute; a single listener gathers changes for all vehicles.
	 */
	private void calculateVehiclesEnRouteFromAttribute(IdSet idSet, boolean exclude)
	{
		VehicleIsEnRouteAttribute attribute = getVehicleIsEnRouteAttribute();
		if (attribute == null)
		{
			vehicleEnRouteData = new VehicleEnRouteData(0, 0);
			return;
		}
		
		// Iterate over values and calculate number of vehicles en route changes
		VehicleIsEnRouteValueListener listener = new VehicleIsEnRouteValueListener();
		Set<Id> vehicleIds = getVehicleIdsToHandle(idSet, exclude);
		vehicleIds.forEach(id -> {
			attribute.listValues(id, listener);
		});
		
		// The listener's map is seeded with timestamp 0, so even an empty vehicle set yields one
		// point with count 0.
		VehicleEnRouteData data = new VehicleEnRouteData(vehicleIds.size(), listener.enRouteChangesMap.size());
		AtomicInteger index = new AtomicInteger(0);
		AtomicInteger accumulatedCount = new AtomicInteger(0);
		Map<Integer, Integer> sortedMap = createSortedMap(listener.enRouteChangesMap);
		sortedMap.entrySet().forEach(entry -> {
			int i = index.getAndIncrement();
			data.timestamps[i] = entry.getKey();
			data.counts[i] = accumulatedCount.addAndGet(entry.getValue());
		});
		vehicleEnRouteData = data;
	}
	
	/**
	 * Both lookups return null when the scenario has no vehicles layer, the layer is not a
	 * VehiclesLayerImpl, or the named attribute is absent or of another type.
	 */
	private VehicleOccupancyAttribute getVehicleOccupancyAttribute()
	{
		VehiclesLayer vehiclesLayer = scenario.getVehiclesLayer();
		if (vehiclesLayer != null && vehiclesLayer instanceof VehiclesLayerImpl)
		{
			Attribute attribute = ((VehiclesLayerImpl) scenario.getVehiclesLayer()).attributes().getAttributeByName("Vehicle Occupancy");
			if (attribute != null && attribute instanceof VehicleOccupancyAttribute)
			{
				return (VehicleOccupancyAttribute) attribute;
			}
		}
		return null;
	}
	
	private VehicleIsEnRouteAttribute getVehicleIsEnRouteAttribute()
	{
		VehiclesLayer vehiclesLayer = scenario.getVehiclesLayer();
		if (vehiclesLayer != null && vehiclesLayer instanceof VehiclesLayerImpl)
		{
			Attribute attribute = ((VehiclesLayerImpl) scenario.getVehiclesLayer()).attributes().getAttributeByName("Is en-route");
			if (attribute != null && attribute instanceof VehicleIsEnRouteAttribute)
			{
				return (VehicleIsEnRouteAttribute) attribute;
			}
		}
		return null;
	}
	
	/**
	 * Match-all with exclude gives no vehicles, and without exclude every vehicle that has a
	 * track. Any other set is subtracted from the tracked vehicles when excluding, or else copied
	 * as is. E.g. tracks {A,B,C} and set {B} with exclude give {A,C}.
	 */
	private Set<Id> getVehicleIdsToHandle(IdSet idSet, boolean exclude)
	{
		if (idSet instanceof MatchAllIdSet)
		{
			if (exclude)
			{
				return new HashSet<>();
			}
			else
			{
				return getActiveVehicleIds();
			}
		}
		else if (exclude)
		{
			Set<Id> vehicleIds = getActiveVehicleIds();
			vehicleIds.removeAll(idSet.getAllIds());
			return vehicleIds;
		}
		else
		{
			return new HashSet<>(idSet.getAllIds());
		}
	}
	
	private Set<Id> getActiveVehicleIds()
	{
		return scenario.vehicleTracks().values().stream()
				.map(vehicleTrack -> vehicleTrack.getId())
				.collect(Collectors.toSet());
	}
	
	/**
	 * The 0→0 entry gives every integrated series a point at time 0; a real change at 0 is added
	 * onto it.
	 */
	private static TIntIntMap createInitializedTIntHashMap()
	{
		TIntIntMap map = new TIntIntHashMap();
		map.put(0, 0);
		return map;
	}
	
	/**
	 * TreeMap orders changes by ascending timestamp, which the running sums in the callers rely
	 * on.
	 */
	private static Map<Integer, Integer> createSortedMap(TIntIntMap map)
	{
		Map<Integer, Integer> sortedMap = new TreeMap<>();
		map.forEachEntry(new TIntIntProcedure()
		{
			public boolean execute(int timestamp, int change)
			{
				sortedMap.put(timestamp, change);
				return true;
			}
		});
		return sortedMap;
	}
	
	/**
	 * occupancyChangesMap accumulates changes per occupancy level across all vehicles, while
	 * events only holds the current vehicle's en-route boundaries.
	 */
	static class VehicleOccupancyValueListener implements NumericValueListener2, DiscreteValueListener2
	{
		final Map<Integer, TIntIntMap> occupancyChangesMap = new HashMap<>();
		private final List<Event> events = new ArrayList<>();
		private Id id = null;
		
		public void setId(Id id)
		{
			this.id = id;
			events.clear();
			// Sentinel not-en-route event at time 0, index 0, so the scan in the numeric addValue
			// starts outside any en-route interval.
			events.add(new EnRouteEvent(0, 0, false));
		}
		
		@Override
		public boolean addValue(Id id, double timestamp, double duration, String value)
		{
			if (!id.equals(this.id))
			{
				log.error("Trying to handle unexpected id. Aborting!");
				return false;
			}
			
			// Collect the times when the vehicle is en-route
			if ("true".equals(value))
			{
				// Indexes follow insertion order, so on equal timestamps the comparator keeps each
				// start before its end and consecutive intervals in order.
				events.add(new EnRouteEvent((int) Math.round(timestamp), events.size(), true));
				events.add(new EnRouteEvent((int) Math.round(timestamp + duration), events.size(), false));
			}
			
			return true;
		}
		
		@Override
		public boolean addValue(Id id, double timestamp, double duration, double value)
		{
			int occupancy = (int) Math.round(value);
			int startTimestamp = (int) Math.round(timestamp);
			int endTimestamp = (int) Math.round(timestamp + duration);
			// Rounding puts a value of 2.6 in level 3; the level's map is created even if the
			// zero-occupancy scan records no change.
			TIntIntMap map = occupancyChangesMap.computeIfAbsent(occupancy, m -> createInitializedTIntHashMap());
			
			if (occupancy == 0)
			{
				if (!id.equals(this.id))
				{
					log.error("Trying to handle unexpected id. Aborting!");
					return false;
				}
				
				// Add empty occupancy start and end events
				List<Event> relevantEvents = new ArrayList<>(events);
				// Both occupancy events get an index above every en-route event, so on a time tie
				// en-route changes come first, and the stable List.sort keeps the start ahead of
				// the end.
				relevantEvents.add(new OccupancyEvent(startTimestamp, events.size()));
				relevantEvents.add(new OccupancyEvent(endTimestamp, events.size()));
				relevantEvents.sort(new EventComparator());
				
				// Iterate over all events and pick out 0-occupancy changes that overlap with vehicle en-route times
				boolean isEnRoute = false;
				int occupancyEvents = 0;
				// Example: en route 100 to 500, empty 200 to 300 gives +1 at 200 and -1 at 300;
				// empty 50 to 150 gives +1 at 100, where the vehicle sets off, and -1 at 150.
				loop:
				for (Event event: relevantEvents)
				{
					if (event instanceof EnRouteEvent)
					{
						isEnRoute = ((EnRouteEvent) event).isEnRoute;
						if (occupancyEvents == 1)
						{
							// Inside the empty occupancy interval
							if (isEnRoute)
							{
								map.adjustOrPutValue(event.timestamp, 1, 1);
							}
							else
							{
								map.adjustOrPutValue(event.timestamp, -1, -1);
							}
						}
					}
					else if (event instanceof OccupancyEvent)
					{
						occupancyEvents++;
						if (isEnRoute)
						{
							// Vehicle is en-route
							if (occupancyEvents == 1)
							{
								map.adjustOrPutValue(event.timestamp, 1, 1);
							}
							else
							{
								map.adjustOrPutValue(event.timestamp, -1, -1);
							}
						}
						if (occupancyEvents > 1)
						{
							// No need to continue after the second occupancy event
							break loop;
						}
					}
				}
			}
			else
			{
				// Non-zero loads count over their whole interval, whatever the en-route state.
				map.adjustOrPutValue(startTimestamp, 1, 1);
				map.adjustOrPutValue(endTimestamp, -1, -1);
			}
			
			return true;
		}
		
		private static class Event
		{
			final int timestamp;
			final int index;
			
			public Event(int timestamp, int index)
			{
				this.timestamp = timestamp;
				this.index = index;
			}
		}
		
		private static class EnRouteEvent extends Event
		{
			final boolean isEnRoute;
			
			public EnRouteEvent(int timestamp, int index, boolean isEnRoute)
			{
				super(timestamp, index);
				this.isEnRoute = isEnRoute;
			}
		}
		
		private static class OccupancyEvent extends Event
		{
			public OccupancyEvent(int timestamp, int index)
			{
				super(timestamp, index);
			}
		}
		
		private static class EventComparator implements Comparator<Event>
		{
			@Override
			public int compare(Event e1, Event e2)
			{
				if (e1.timestamp != e2.timestamp)
				{
					return Integer.compare(e1.timestamp, e2.timestamp);
				}
				else
				{
					return Integer.compare(e1.index, e2.index);
				}
			}
		}
	}
	
	/**
	 * Shared by all vehicles, so overlaps add up: vehicles en route 0–100 and 50–150 give counts
	 * 1, 2, 1, 0 at 0, 50, 100, 150.
	 */
	static class VehicleIsEnRouteValueListener implements DiscreteValueListener2
	{
		final TIntIntMap enRouteChangesMap = createInitializedTIntHashMap();
		
		@Override
		public boolean addValue(Id id, double timestamp, double duration, String value)
		{
			// Collect the times when the vehicle is en-route
			if ("true".equals(value))
			{
				enRouteChangesMap.adjustOrPutValue((int) Math.round(timestamp), 1, 1);
				enRouteChangesMap.adjustOrPutValue((int) Math.round(timestamp + duration), -1, -1);
			}
			
			return true;
		}
	}
}
