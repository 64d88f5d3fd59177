package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of entering and leaving a link. Older files name only the person, newer ones only
 * the vehicle; the one not given is null.
 */
abstract class LinkEvent extends Event {

	private final Id personId;
	private final Id linkId;
	private final Id vehicleId;

	/**
	 * The ids are stored as given, without null checks. Code reading the person or vehicle id must
	 * expect null, depending on the file.
	 */
	LinkEvent(final double time, final Id personId, final Id linkId, final Id vehicleId) {
		super(time);
		this.personId = personId;
		this.linkId = linkId;
		this.vehicleId = vehicleId;
	}

	public Id getPersonId() {
		return this.personId;
	}

	public Id getLinkId() {
		return this.linkId;
	}

	public Id getVehicleId() {
		return this.vehicleId;
	}

}
