/*
 * Callback through which listeners receive each VehicleLeavesTrafficEvent passed to them.
 */
package com.welrania.mistam.events;

public interface VehicleLeavesTrafficEventHandler extends EventHandler {

	void handleEvent(VehicleLeavesTrafficEvent event);

}
