/*
 * Holds the agent, the stop where it waits and the stop it wants to reach. EventCreator fills them
 * from the agent, atStop and destinationStop attributes, and each is null when its attribute is
 * missing.
 */
package com.welrania.mistam.events;

import com.welrania.utils.data.Id;

/**
 * An agent starts waiting at a transit stop for a vehicle towards its destination stop (event type
 * "waitingForPt").
 */
public class AgentWaitingForPtEvent extends Event {

	private final Id agentId;
	private final Id waitingStopId;
	private final Id destinationStopId;

	public AgentWaitingForPtEvent(final double time, final Id agentId,
			final Id waitingStopId,
			final Id destinationStopId) {
		super(time);
		this.agentId = agentId;
		this.waitingStopId = waitingStopId;
		this.destinationStopId = destinationStopId;
	}

	public Id getAgentId() {
		return this.agentId;
	}

	public Id getWaitingStopId() {
		return this.waitingStopId;
	}

	public Id getDestinationStopId() {
		return this.destinationStopId;
	}

	/**
	 * The distributor hands this event only to handlers that implement the interface named here,
	 * so the cast in callHandler below cannot fail.
	 */
	@Override
	Class<? extends EventHandler> getHandlerType() {
		return AgentWaitingForPtEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((AgentWaitingForPtEventHandler) handler).handleEvent(this);
	}

}
