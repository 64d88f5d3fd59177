/*
 * Implement to receive the stuck events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface AgentStuckEventHandler extends EventHandler {

	void handleEvent(AgentStuckEvent event);

}
