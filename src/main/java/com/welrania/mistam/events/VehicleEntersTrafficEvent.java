/*
 * Carries the time, the driver, link and vehicle ids, the network mode and the position on the
 * link of a vehicle entering traffic, and sends itself to VehicleEntersTrafficEventHandler
 * listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A vehicle enters the traffic on a link (event type "vehicle enters traffic").
 */
public class VehicleEntersTrafficEvent extends VehicleTrafficEvent {

	public VehicleEntersTrafficEvent(final double time, final Id driverId, final Id linkId,
			final Id vehicleId, final String networkMode, final double relativePositionOnLink) {
		super(time, driverId, linkId, vehicleId, networkMode, relativePositionOnLink);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return VehicleEntersTrafficEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing VehicleEntersTrafficEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((VehicleEntersTrafficEventHandler) handler).handleEvent(this);
	}

}
