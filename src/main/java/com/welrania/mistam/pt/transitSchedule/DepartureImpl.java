/*
 * Holds one departure: its id, an optional vehicle id and the departure time in seconds after
 * midnight. Only its attribute set can change, through the object that getAttributes returns.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

public class DepartureImpl implements Departure {

	private final Id id;
	private final Id vehicleId;
	private final double departureTime;
	/**
	 * A fresh, empty set for each departure, which the schedule reader fills from attribute tags
	 * nested in the departure tag.
	 */
	private final Attributes attributes = new Attributes();

	/**
	 * @param vehicleId may be {@code null}
	 */
	public DepartureImpl(final Id id, final Id vehicleId, final double departureTime) {
		this.id = id;
		this.vehicleId = vehicleId;
		this.departureTime = departureTime;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public double getDepartureTime() {
		return this.departureTime;
	}

	@Override
	public Id getVehicleId() {
		return this.vehicleId;
	}

	@Override
	public Attributes getAttributes() {
		return this.attributes;
	}

}
