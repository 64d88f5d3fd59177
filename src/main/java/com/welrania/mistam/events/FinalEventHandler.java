/*
 * Implement to receive the event sent after the last event of a file.
 */
package com.welrania.mistam.events;

public interface FinalEventHandler extends EventHandler {

	void handleEvent(FinalEvent event);

}
