/*
 * Callback through which listeners receive each TransitDriverStartsEvent passed to them.
 */
package com.welrania.mistam.events;

public interface TransitDriverStartsEventHandler extends EventHandler {

	void handleEvent(TransitDriverStartsEvent event);

}
