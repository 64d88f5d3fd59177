/*
 * Holds the time and five ids of a transit driver starting a departure: driver, vehicle, line,
 * route and departure. Its getters expose these ids, and getHandlerType with callHandler route the
 * event to TransitDriverStartsEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A transit driver starts serving one departure of a transit route with a vehicle (event type
 * "TransitDriverStarts").
 */
public class TransitDriverStartsEvent extends Event {

	private final Id driverId;
	private final Id vehicleId;
	private final Id transitLineId;
	private final Id transitRouteId;
	private final Id departureId;

	/**
	 * The ids are stored as given, and none of them is checked for null.
	 */
	public TransitDriverStartsEvent(final double time, final Id driverId,
			final Id vehicleId,
			final Id transitLineId, final Id transitRouteId,
			final Id departureId) {
		super(time);
		this.driverId = driverId;
		this.vehicleId = vehicleId;
		this.transitLineId = transitLineId;
		this.transitRouteId = transitRouteId;
		this.departureId = departureId;
	}

	public Id getDriverId() {
		return this.driverId;
	}

	public Id getVehicleId() {
		return this.vehicleId;
	}

	public Id getTransitLineId() {
		return this.transitLineId;
	}

	public Id getTransitRouteId() {
		return this.transitRouteId;
	}

	public Id getDepartureId() {
		return this.departureId;
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return TransitDriverStartsEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing TransitDriverStartsEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((TransitDriverStartsEventHandler) handler).handleEvent(this);
	}

}
