package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * Common data of the events that begin or end an agent's leg on a link.
 */
abstract class AgentLegEvent extends Event {

	/**
	 * Person and link are null when the event lacks them. The mode comes from the "legMode"
	 * attribute.
	 */
	private final Id personId;
	private final Id linkId;
	private final String transportMode;

	AgentLegEvent(final double time, final Id personId, final Id linkId, final String transportMode) {
		super(time);
		this.personId = personId;
		this.linkId = linkId;
		this.transportMode = transportMode;
	}

	public Id getPersonId() {
		return this.personId;
	}

	public Id getLinkId() {
		return this.linkId;
	}

	/**
	 * The leg mode, or null if the file gives none.
	 */
	public String getTransportMode() {
		return this.transportMode;
	}

}
