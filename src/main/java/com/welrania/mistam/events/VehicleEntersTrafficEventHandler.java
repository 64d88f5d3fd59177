/*
 * Callback through which listeners receive each VehicleEntersTrafficEvent passed to them.
 */
package com.welrania.mistam.events;

public interface VehicleEntersTrafficEventHandler extends EventHandler {

	void handleEvent(VehicleEntersTrafficEvent event);

}
