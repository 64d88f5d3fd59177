/*
 * Callback through which listeners receive each WarmEmissionEvent passed to them.
 */
package com.welrania.mistam.events;

public interface WarmEmissionEventHandler extends EventHandler {

	void handleEvent(WarmEmissionEvent event);

}
