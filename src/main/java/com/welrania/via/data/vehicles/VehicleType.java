/*
 * Describes a kind of vehicle. Id, description, seat count and standing-room count are fixed at
 * construction, while freight volume, length, width, maximum velocity and passenger car
 * equivalents can be set later and start as NaN, which marks an unset value.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.Id;

public class VehicleType {
	private final Id id;

	private final String description;

	/**
	 * The XML readers pass -1 here when the document gave no count.
	 */
	private final int seats;

	private final int standingRoom;

	/**
	 * Test these with Double.isNaN rather than ==, because NaN never equals itself; the binary
	 * version 2 format writes NaN unchanged, so unset values stay unset after a round trip.
	 */
	private double freightVolume = Double.NaN;

	private double length  = Double.NaN;
	
	private double width = Double.NaN;

	private double maxVelocity = Double.NaN;

	private double pce = Double.NaN;

	public VehicleType(final Id id, final String description, final int seats, final int standingRoom) {
		this.id = id;
		this.description = description;
		this.seats = seats;
		this.standingRoom = standingRoom;
	}

	public Id getId() {
		return this.id;
	}

	public String getDescription() {
		return this.description;
	}

	public int getSeats() {
		return this.seats;
	}

	public int getStandingRoom() {
		return this.standingRoom;
	}

	/*
	 * Implemented with java primitive double (aka double) to represent NaN.
	 * 
	 */
	public double getFreightVolume() {
		return this.freightVolume;
	}

	public void setFreightVolume(final double freightVolume) {
		this.freightVolume = freightVolume;
	}

	public double getLength() {
		return this.length;
	}

	public void setLength(final double length) {
		this.length = length;
	}

	public double getWidth() {
		return this.width;
	}

	public void setWidth(final double width) {
		this.width = width;
	}

	public double getMaxVelocity() {
		return this.maxVelocity;
	}
	
	public void setMaxVelocity(final double maxVelocity){
		this.maxVelocity = maxVelocity;
	}

	public double getPce() {
		return this.pce;
	}

	public void setPce(final double pce) {
		this.pce = pce;
	}
}
