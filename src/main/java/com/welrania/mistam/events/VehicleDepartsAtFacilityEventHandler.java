/*
 * Callback through which listeners receive each VehicleDepartsAtFacilityEvent passed to them.
 */
package com.welrania.mistam.events;

public interface VehicleDepartsAtFacilityEventHandler extends EventHandler {

	void handleEvent(VehicleDepartsAtFacilityEvent event);

}
