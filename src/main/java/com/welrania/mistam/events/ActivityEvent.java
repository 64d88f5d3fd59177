package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of the start and the end of an activity. The coordinate is NaN when the file gives
 * none; the facility is null when the activity has none.
 */
abstract class ActivityEvent extends Event {

	/**
	 * The person, link and facility ids and the type are null when the event lacks the attribute.
	 */
	private final Id personId;
	private final Id linkId;
	private final Id facilityId;
	private final String actType;
	/**
	 * x and y each default to NaN on their own, so one may be set while the other is not.
	 */
	private final double x;
	private final double y;

	ActivityEvent(final double time, final Id personId, final Id linkId, final Id facilityId,
			final String actType, final double x, final double y) {
		super(time);
		this.personId = personId;
		this.linkId = linkId;
		this.facilityId = facilityId;
		this.actType = actType;
		this.x = x;
		this.y = y;
	}

	public Id getPersonId() {
		return this.personId;
	}

	public Id getLinkId() {
		return this.linkId;
	}

	public Id getFacilityId() {
		return this.facilityId;
	}

	public String getActType() {
		return this.actType;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

}
