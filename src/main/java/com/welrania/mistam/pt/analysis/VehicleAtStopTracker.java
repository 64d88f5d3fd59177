package com.welrania.mistam.pt.analysis;

import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.utils.data.Id;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Records for each transit vehicle when it stood at which stop facility, so the stop can be looked up
 * for any time afterwards.
 */
public class VehicleAtStopTracker implements VehicleArrivesAtFacilityEventHandler, VehicleDepartsAtFacilityEventHandler {

	private final Map<Id, TimeObjects<StopInfo>> stopsPerVehicle = new HashMap<>();
	/**
	 * Visit counts are never reset by departures, so a vehicle passing the same stop twice gets
	 * visits 1 and 2.
	 */
	private final Map<Id, TObjectIntHashMap<Id>> visitsPerVehicle = new HashMap<>();

	/**
	 * @return the stop the vehicle stood at at the given time (arrival inclusive, departure
	 *         exclusive), or {@code null} if it was not at a stop
	 */
	public StopInfo getStopInfo(final Id vehicleId, final double time) {
		TimeObjects<StopInfo> stops = this.stopsPerVehicle.get(vehicleId);
		// A vehicle with no events yields null.
		return stops == null ? null : stops.get(time);
	}

	@Override
	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		// visits are counted per vehicle over all its departures, the first visit of a stop is 1
		TObjectIntHashMap<Id> visits = this.visitsPerVehicle.computeIfAbsent(event.getVehicleId(),
				k -> new TObjectIntHashMap<>(100, 0.75f, 0));
		// Puts 1 for a stop not seen yet and otherwise adds 1, returning the new count.
		int visit = visits.adjustOrPutValue(event.getFacilityId(), 1, 1);
		this.stopsPerVehicle.computeIfAbsent(event.getVehicleId(), k -> new TimeObjects<>())
				.put(event.getTime(), new StopInfo(event.getFacilityId(), visit));
	}

	@Override
	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		// The null entry ends the stay, so times between this departure and the next arrival yield
		// null. A departure without an earlier arrival still creates the vehicle's entry.
		this.stopsPerVehicle.computeIfAbsent(event.getVehicleId(), k -> new TimeObjects<>()).put(event.getTime(), null);
	}

	@Override
	public void reset() {
		this.stopsPerVehicle.clear();
		this.visitsPerVehicle.clear();
	}

	/**
	 * A vehicle's stay at a stop facility: the facility and the number of the vehicle's visit there.
	 */
	public static class StopInfo {
		public final Id stopFacilityId;
		public final int visit;

		public StopInfo(final Id stopFacilityId, final int visit) {
			this.stopFacilityId = stopFacilityId;
			this.visit = visit;
		}
	}

}
