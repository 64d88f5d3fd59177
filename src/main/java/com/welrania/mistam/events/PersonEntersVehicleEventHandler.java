/*
 * Callback through which listeners receive each PersonEntersVehicleEvent passed to them.
 */
package com.welrania.mistam.events;

public interface PersonEntersVehicleEventHandler extends EventHandler {

	void handleEvent(PersonEntersVehicleEvent event);

}
