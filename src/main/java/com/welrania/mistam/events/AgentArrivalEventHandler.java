/*
 * Implement to receive the arrival events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface AgentArrivalEventHandler extends EventHandler {

	void handleEvent(AgentArrivalEvent event);

}
