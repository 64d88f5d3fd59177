/*
 * Implement to receive the activity-end events an EventsDistributor passes on.
 */
package com.welrania.mistam.events;

public interface ActivityEndEventHandler extends EventHandler {

	void handleEvent(ActivityEndEvent event);

}
