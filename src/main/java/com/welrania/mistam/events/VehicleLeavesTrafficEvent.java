/*
 * Carries the time, the driver, link and vehicle ids, the network mode and the position on the
 * link of a vehicle leaving traffic, and sends itself to VehicleLeavesTrafficEventHandler
 * listeners.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * A vehicle leaves the traffic on a link (event type "vehicle leaves traffic").
 */
public class VehicleLeavesTrafficEvent extends VehicleTrafficEvent {

	public VehicleLeavesTrafficEvent(final double time, final Id driverId, final Id linkId,
			final Id vehicleId, final String networkMode, final double relativePositionOnLink) {
		super(time, driverId, linkId, vehicleId, networkMode, relativePositionOnLink);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return VehicleLeavesTrafficEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing VehicleLeavesTrafficEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((VehicleLeavesTrafficEventHandler) handler).handleEvent(this);
	}

}
