package com.welrania.mistam.events;

/**
 * Passes events on to the handlers registered for their kind.
 */
public interface EventsDistributor {

	/**
	 * Registers a handler for every kind of event whose handler interface it implements. Handlers
	 * receive each event in the order they were added.
	 */
	void addEventHandler(EventHandler handler);

	/**
	 * Adds a filter; an event reaches the handlers only if every filter accepts it.
	 */
	void addFilter(EventFilter filter);

	/**
	 * Hands the event to every handler registered for its kind, unless a filter rejects it.
	 */
	void handleEvent(Event event);

}
