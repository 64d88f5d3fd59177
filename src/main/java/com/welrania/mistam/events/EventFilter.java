package com.welrania.mistam.events;

/**
 * Decides for an {@link EventsDistributor} which events reach the handlers.
 */
public interface EventFilter {

	/**
	 * @return true if the event is passed on to the handlers, false if it is dropped
	 */
	boolean accept(Event event);

}
