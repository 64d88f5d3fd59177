/*
 * Implement to receive the activity-start events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface ActivityStartEventHandler extends EventHandler {

	void handleEvent(ActivityStartEvent event);

}
