/*
 * Implement to receive the event sent before the first event of a file.
 */
package com.welrania.mistam.events;

public interface FirstEventHandler extends EventHandler {

	void handleEvent(FirstEvent event);

}
