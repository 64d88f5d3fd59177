package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of a vehicle entering or leaving the traffic on a link.
 */
abstract class VehicleTrafficEvent extends Event {

	private final Id driverId;
	private final Id linkId;
	private final Id vehicleId;
	private final String networkMode;
	private final double relativePositionOnLink;

	/**
	 * All values are stored unchecked. relativePositionOnLink is not clamped to 0..1, so a value
	 * outside comes back as given. For example, 0.5 is the middle of the link.
	 */
	VehicleTrafficEvent(final double time, final Id driverId, final Id linkId, final Id vehicleId,
			final String networkMode, final double relativePositionOnLink) {
		super(time);
		this.driverId = driverId;
		this.linkId = linkId;
		this.vehicleId = vehicleId;
		this.networkMode = networkMode;
		this.relativePositionOnLink = relativePositionOnLink;
	}

	public Id getDriverId() {
		return this.driverId;
	}

	public Id getLinkId() {
		return this.linkId;
	}

	public Id getVehicleId() {
		return this.vehicleId;
	}

	public String getNetworkMode() {
		return this.networkMode;
	}

	/**
	 * Where on the link the vehicle enters or leaves, from 0 (start) to 1 (end).
	 */
	public double getRelativePositionOnLink() {
		return this.relativePositionOnLink;
	}

}
