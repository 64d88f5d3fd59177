/*
 * Implement to receive the cold-emission events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface ColdEmissionEventHandler extends EventHandler {

	void handleEvent(ColdEmissionEvent event);

}
