/*
 * Groups stop facilities by exact name, creating a stop area when a name is first seen and adding
 * each later facility with that name to it.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;

import java.util.HashMap;
import java.util.Map;

public class NameStopAreaProvider implements StopAreaProvider {

	private final Map<String,StopArea> map = new HashMap<>();

	@Override
	public StopArea getStopArea(final TransitStopFacility f) {
		String name = f.getName();
		StopArea area = this.map.get(name);
		if (area == null) {
			area = new StopArea();
			map.put(name, area);
		}
		area.getStops().add(f);
		return area;
	}

}
