package com.welrania.mistam.events;

/**
 * Base of all event handler interfaces. A handler receives every event of the kinds whose handler
 * interfaces it implements, once it is added to an {@link EventsDistributor}.
 */
public interface EventHandler {

	/**
	 * Clears what the handler collected. Handlers without state keep this empty default, which
	 * also lets single-kind handlers be written as lambdas.
	 */
	default void reset() {
	}

}
