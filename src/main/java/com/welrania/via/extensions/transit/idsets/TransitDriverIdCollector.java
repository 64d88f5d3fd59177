/*
 * Gathers the driver id from each transit-driver-start event into a set, so a driver that starts
 * several times is stored once; reset empties the set for reuse.
 */
package com.welrania.via.extensions.transit.idsets;

import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.TransitDriverStartsEventHandler;
import com.welrania.utils.data.Id;

import java.util.HashSet;
import java.util.Set;

public class TransitDriverIdCollector implements TransitDriverStartsEventHandler {

	Set<Id> ids = new HashSet<Id>(1000);

	public void reset() {
		ids.clear();
	}

	public Set<Id> getIds() {
		return ids;
	}

	public void handleEvent(TransitDriverStartsEvent event) {
		ids.add(event.getDriverId());
	}
	
}
