/*
 * Callback through which listeners receive each LinkLeaveEvent passed to them.
 */
package com.welrania.mistam.events;

public interface LinkLeaveEventHandler extends EventHandler {

	void handleEvent(LinkLeaveEvent event);

}
