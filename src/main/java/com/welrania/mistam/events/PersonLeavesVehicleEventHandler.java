/*
 * Callback through which listeners receive each PersonLeavesVehicleEvent passed to them.
 */
package com.welrania.mistam.events;

public interface PersonLeavesVehicleEventHandler extends EventHandler {

	void handleEvent(PersonLeavesVehicleEvent event);

}
