/*
 * Callback through which listeners receive each LinkEnterEvent passed to them.
 */
package com.welrania.mistam.events;

public interface LinkEnterEventHandler extends EventHandler {

	void handleEvent(LinkEnterEvent event);

}
