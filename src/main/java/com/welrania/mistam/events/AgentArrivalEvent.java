package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * An agent ends a leg (event type "arrival", in older files "agentarrival").
 */
public class AgentArrivalEvent extends AgentLegEvent {

	/**
	 * Built for both the current and the older type name; handlers cannot tell the two apart.
	 */
	public AgentArrivalEvent(final double time, final Id personId, final Id linkId,
			final String transportMode) {
		super(time, personId, linkId, transportMode);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return AgentArrivalEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((AgentArrivalEventHandler) handler).handleEvent(this);
	}

}
