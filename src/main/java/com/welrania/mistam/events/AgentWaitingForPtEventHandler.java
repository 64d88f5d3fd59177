/*
 * Implement to receive the waiting-for-transit events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface AgentWaitingForPtEventHandler extends EventHandler {

	void handleEvent(AgentWaitingForPtEvent event);

}
