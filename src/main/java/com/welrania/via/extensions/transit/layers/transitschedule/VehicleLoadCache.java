/*
 * Keeps, for each transit vehicle, a time-sorted map of how many passengers are on board. It
 * rebuilds all maps whenever the Transit's modification count changes. Each leg adds one boarding
 * and one alighting change, which are summed into running totals that lookups read by time.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.data.Id;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;

import it.unimi.dsi.fastutil.doubles.Double2IntAVLTreeMap;
import it.unimi.dsi.fastutil.doubles.Double2IntMap;
import it.unimi.dsi.fastutil.doubles.Double2IntSortedMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;

/**
 * Caches the load of each transit vehicle over time by aggregating timestamped boardings and alightings into a sorted map.
 */
public final class VehicleLoadCache {
	
	private final Transit transit;
	/**
	 * Maps each vehicle id to a map from change time to the load from that time on; the whole map
	 * is replaced on each rebuild.
	 */
	private Map<Id, Double2IntSortedMap> vehicleLoadCache;
	/**
	 * Starts at -1 so the first lookup builds the cache, unless getModCount itself returns -1.
	 */
	private long lastCacheVersion = -1L;
	
	public VehicleLoadCache(Transit transit) {
		super();
		this.transit = transit;
	}
	
	public Double2IntSortedMap getVehicleLoad(Id vehicleId) {
		checkCache();
		return vehicleLoadCache.get(vehicleId);
	}
	
	private void checkCache() {
		if (lastCacheVersion == transit.getModCount()) {
			return;
		}
		
		// The count is read before the legs, so a change made during the rebuild still triggers
		// another rebuild later.
		final long modCount = transit.getModCount();
		
		final Map<Id, Double2IntAVLTreeMap> tmpData = new Object2ObjectOpenHashMap<>();
		
		for (List<TransitLeg> legs : transit.getTransitLegs().values()) {
			for (TransitLeg leg : legs) {
				// Each leg adds +1 at its boarding time and −1 at its end time. Legs sharing a
				// time are summed into a single entry, so one boarding and one alighting at the
				// same time net to 0.
				Double2IntAVLTreeMap changes = tmpData.computeIfAbsent(leg.vehicleId, id -> new Double2IntAVLTreeMap());
				changes.addTo(leg.boardingTime, 1);
				changes.addTo(leg.endTime, -1);
			}
		}
		
		final Map<Id, Double2IntSortedMap> cache = new Object2ObjectOpenHashMap<>();
		tmpData.forEach((id, map) -> cache.put(id, aggregateChanges(map)));
		
		vehicleLoadCache = cache;
		lastCacheVersion = modCount;
	}
	
	/**
	 * Turns per-time changes into running totals in key order. For example, {10:+1, 12:+1, 15:−1}
	 * becomes {10:1, 12:2, 15:1}.
	 */
	private static Double2IntSortedMap aggregateChanges(Double2IntSortedMap changes) {
		final Double2IntAVLTreeMap aggregated = new Double2IntAVLTreeMap();		
		int sum = 0;
		for(Double2IntMap.Entry e : changes.double2IntEntrySet()) {
			int change = e.getIntValue();
			sum += change;
			aggregated.put(e.getDoubleKey(), sum);
		}
		return aggregated;
	}
	
	/**
	 * Returns the load at the greatest change time not after time. For example, with {10:1, 12:2,
	 * 15:1}, time 13 gives 2. A time before the first change, a vehicle with no legs, or an id
	 * missing from the transit vehicles all give 0.
	 */
	public int getVehicleLoad(Id vehicleId, float time) {
		if (transit.getTransitVehicleIds().contains(vehicleId)) {
			final Double2IntSortedMap vehicleLoad = getVehicleLoad(vehicleId);
			if (vehicleLoad == null) { 
				return 0; 
			}
			if (vehicleLoad.containsKey(time)) { 
				return vehicleLoad.get(time); 
			}
			// headMap excludes time itself, and the exact-match case is already handled above.
			final Double2IntSortedMap headMap = vehicleLoad.headMap(time);
			if (headMap.isEmpty()) {
				return 0;
			}
			double lastKey = headMap.lastDoubleKey();
			return vehicleLoad.get(lastKey);
		} 
		return 0;
	}

}
