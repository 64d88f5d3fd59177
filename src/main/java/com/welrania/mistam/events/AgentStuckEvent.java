package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * The simulation removes an agent that could not go on (event type "stuckAndAbort", in older
 * files "agentstuck").
 */
public class AgentStuckEvent extends AgentLegEvent {

	/**
	 * Built for "stuckAndAbort" and "agentstuck"; the leg mode may be null when the file omits it.
	 */
	public AgentStuckEvent(final double time, final Id personId, final Id linkId,
			final String transportMode) {
		super(time, personId, linkId, transportMode);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return AgentStuckEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((AgentStuckEventHandler) handler).handleEvent(this);
	}

}
