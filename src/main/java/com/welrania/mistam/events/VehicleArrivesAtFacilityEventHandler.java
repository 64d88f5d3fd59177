/*
 * Callback through which listeners receive each VehicleArrivesAtFacilityEvent passed to them.
 */
package com.welrania.mistam.events;

public interface VehicleArrivesAtFacilityEventHandler extends EventHandler {

	void handleEvent(VehicleArrivesAtFacilityEvent event);

}
