package com.welrania.via.utils;

/**
 * Is told of an event, for example that the list of recent files changed.
 *
 * @param <T> the kind of event; Void for events without details, which are passed as null
 */
@FunctionalInterface
public interface ViaEventListener<T> {

	/**
	 * Called once per event. For Void the event is always null.
	 */
	void handleEvent(T event);
}
