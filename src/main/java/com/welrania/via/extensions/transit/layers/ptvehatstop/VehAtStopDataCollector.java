/*
 * Turns transit events into parking records: time spans in which a transit vehicle stands at a
 * stop, with the position and heading of the link it is on. TransitDriverStarts marks a vehicle as
 * tracked and maps its driver, and departures and entries onto links that have a direction keep
 * each vehicle's current link up to date. A facility departure paired with that vehicle's latest
 * arrival adds a parking at the link's end node, and the next link entry closes it. FirstEvent and
 * FinalEvent bracket a load: the first shows progress, and the last computes the layer's extent
 * and hull and clears the working maps.
 */
package com.welrania.via.extensions.transit.layers.ptvehatstop;

import com.welrania.mistam.events.AgentDepartureEvent;
import com.welrania.mistam.events.AgentDepartureEventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.events.LinkEnterEvent;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEventHandler;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEventHandler;
import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.VehicleTrack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects data from scenario events to feed the {@link VehAtStopLayer} time-dependent parking locations
 * of transit vehicles.
 */
class VehAtStopDataCollector implements
			LinkEnterEventHandler,
			TransitDriverStartsEventHandler,
			AgentDepartureEventHandler,
			VehicleArrivesAtFacilityEventHandler,
			VehicleDepartsAtFacilityEventHandler,
			FirstEventHandler, FinalEventHandler {

	private final VehAtStopLayer layer;
	/**
	 * Latest facility arrival per vehicle, waiting to be paired with its departure; it starts with
	 * room for 3000 entries.
	 */
	private final Map<Id, VehicleArrivesAtFacilityEvent> arrivalEvents = new HashMap<Id, VehicleArrivesAtFacilityEvent>(3000);
	/**
	 * Only vehicles started by a transit driver are tracked; link and departure events of other
	 * vehicles are ignored.
	 */
	private final Set<Id> vehiclesToTrack = new HashSet<Id>();
	/**
	 * Current link per vehicle: first the departure link, then each entered link that has a
	 * direction.
	 */
	private final Map<Id, Id> linkPerVehicle = new HashMap<Id, Id>();
	private final Map<Id, Id> driverToVehicleId = new HashMap<Id, Id>();
	/**
	 * Parking whose end is still open, closed by the vehicle's next link entry.
	 */
	private final Map<Id, VehicleTrack.Parking> lastParkingPerVehicle = new HashMap<Id, VehicleTrack.Parking>(3000);

	VehAtStopDataCollector(final VehAtStopLayer layer) {
		this.layer = layer;
	}

	public void reset() {
		// Only the layer's time bounds are set back to NaN; the working maps keep their contents.
		this.layer.minTime = Float.NaN;
		this.layer.maxTime = Float.NaN;
	}

	public void handleEvent(final TransitDriverStartsEvent event) {
		this.vehiclesToTrack.add(event.getVehicleId());
		// A driver who starts again is remapped to the new vehicle.
		this.driverToVehicleId.put(event.getDriverId(), event.getVehicleId());
	}

	public void handleEvent(final AgentDepartureEvent event) {
		Id personId = event.getPersonId();
		// A departing driver places its vehicle on the departure link before it enters any link.
		Id vehicleId = this.driverToVehicleId .get(personId);
		if (this.vehiclesToTrack.contains(vehicleId)) {
			this.linkPerVehicle.put(vehicleId, event.getLinkId());
		}
	}

	public void handleEvent(final LinkEnterEvent event) {
		Id vehicleId = event.getVehicleId();
		// When the event carries no vehicle id, the vehicle is found through its driver.
		if (vehicleId == null) {
			vehicleId = this.driverToVehicleId.get(event.getPersonId());
		}

		if (this.vehiclesToTrack.contains(vehicleId)) {
			// Entering a link ends the open parking, even when the network does not know the link;
			// e.g. arrival at 100 and departure at 130 give a parking from 100 to 130, and
			// entering the next link at 135 moves its end to 135.
			VehicleTrack.Parking parking = this.lastParkingPerVehicle.remove(vehicleId);
			if (parking != null) {
				parking.setEndTime((float) event.getTime());
			}

			Link link = this.layer.network.getLink(event.getLinkId());
			if (link != null) {
				double deltaX = link.getToNode().getX() - link.getFromNode().getX();
				double deltaY = link.getToNode().getY() - link.getFromNode().getY();
				boolean hasDirection = deltaX != 0 || deltaY != 0;
				if (hasDirection) {
					// No direction means it's a "short link" where you just walk between two
					// sides of a road. Such links do not move the vehicle and the previous link
					// should remain the real position.
					this.linkPerVehicle.put(vehicleId, event.getLinkId());
				}
			}
		}
	}

	public void handleEvent(final VehicleArrivesAtFacilityEvent event) {
		this.arrivalEvents.put(event.getVehicleId(), event);
	}

	public void handleEvent(final VehicleDepartsAtFacilityEvent event) {
		Id vehicleId = event.getVehicleId();
		VehicleArrivesAtFacilityEvent arrivalEvent = this.arrivalEvents.get(vehicleId);
		// A parking needs an arrival for this vehicle and a dwell over 0.2: arrival at 100.0 with
		// departure at 100.1 adds nothing, while departure at 100.5 adds a parking from 100.0 to
		// 100.5.
		if ((arrivalEvent != null) && ((event.getTime() - arrivalEvent.getTime()) > 0.2)) {
			Id linkId = this.linkPerVehicle.get(vehicleId);
			Link link = this.layer.network.getLink(linkId);
			if (link != null) {
				// The parking stands at the current link's end node and faces along the link; a
				// link from (0,0) to (30,40) gives position (30,40) and direction (30,40).
				VehicleTrack vehicle = this.layer.scenario.vehicleTracks().getOrCreate(vehicleId);
				double deltaX = link.getToNode().getX() - link.getFromNode().getX();
				double deltaY = link.getToNode().getY() - link.getFromNode().getY();
				VehicleTrack.Parking parking = new VehicleTrack.Parking(
						(float) arrivalEvent.getTime(),
						(float) event.getTime(),
						(float) link.getToNode().getX(),
						(float) link.getToNode().getY(),
						(float) deltaX,
						(float) deltaY);
				vehicle.addParking(parking);
				// Remembered so that the next link entry can set its end time.
				this.lastParkingPerVehicle.put(vehicleId, parking);
			}
		}
	}

	@Override
	public void handleEvent(final FirstEvent event) {
		// The layer's settings panel must already exist, since progress is shown in its load
		// panel.
		this.layer.settingsPanel.dataLoadPanel.showLoading(event);
	}

	@Override
	public void handleEvent(final FinalEvent event) {
		// Extent and hull are computed only after all parkings are in, and agents and vehicle
		// tracks are marked modified once, at the end.
		this.layer.calcExtent();
		this.layer.createConvexHull();
		this.layer.scenario.agents().modified();
		// Four working maps are cleared for the next load; the driver-to-vehicle map is kept.
		this.arrivalEvents.clear();
		this.lastParkingPerVehicle.clear();
		this.linkPerVehicle.clear();
		this.vehiclesToTrack.clear();
		this.layer.settingsPanel.dataLoadPanel.hidePanel();
		this.layer.scenario.vehicleTracks().modified();
	}

}
