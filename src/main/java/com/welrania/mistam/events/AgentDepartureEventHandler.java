/*
 * Implement to receive the departure events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface AgentDepartureEventHandler extends EventHandler {

	void handleEvent(AgentDepartureEvent event);

}
