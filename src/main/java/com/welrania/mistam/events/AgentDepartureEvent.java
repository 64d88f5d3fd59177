package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * An agent starts a leg (event type "departure", in older files "agentdeparture").
 */
public class AgentDepartureEvent extends AgentLegEvent {

	/**
	 * Built for both "departure" and "agentdeparture"; handlers see no difference between the
	 * spellings.
	 */
	public AgentDepartureEvent(final double time, final Id personId, final Id linkId,
			final String transportMode) {
		super(time, personId, linkId, transportMode);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return AgentDepartureEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((AgentDepartureEventHandler) handler).handleEvent(this);
	}

}
