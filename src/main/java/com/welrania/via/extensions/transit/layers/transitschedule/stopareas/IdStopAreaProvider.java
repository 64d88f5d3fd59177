/*
 * Puts stop facilities whose ids match up to their last '.' into one stop area, keeping one area
 * per prefix in a map that lives as long as the provider.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import java.util.HashMap;
import java.util.Map;

public class IdStopAreaProvider implements StopAreaProvider {

	private final Map<String,StopArea> map = new HashMap<>();

	public IdStopAreaProvider(final TransitScheduleLayer layer) {
	}

	@Override
	public StopArea getStopArea(final TransitStopFacility f) {
		String id = f.getId().toString();
		int pos = id.lastIndexOf('.');
		// Example: "A.1" and "A.2" both map to "A"; an id whose only '.' is at index 0 is kept
		// whole.
		if (pos > 0) {
			id = id.substring(0, pos);
		}
		StopArea area = this.map.get(id);
		if (area == null) {
			area = new StopArea();
			area.setId(IdCache.get(Id.create(id)));
			map.put(id, area);
		}
		area.getStops().add(f);
		return area;
	}

}
