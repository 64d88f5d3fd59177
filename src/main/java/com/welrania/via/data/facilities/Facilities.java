/*
 * Keeps facilities in a map keyed by their Id. Alongside it sit a map of collection-wide
 * attributes and an ObjectAttributes store, which the version 3 format fills per facility under
 * the facility's id string.
 */
package com.welrania.via.data.facilities;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

public class Facilities {

	private final Object2ObjectMap<Id, Facility> facilities= new Object2ObjectOpenHashMap<>();
	
	private final Map<String, Object> attributes= new HashMap<String, Object>(3);
	
	private final ObjectAttributes facilityAttributes = new ObjectAttributes();

	public Map<String, Object> getAttributes() {
		return attributes;
	}
	
	public ObjectAttributes getFacilityAttributes() {
		return facilityAttributes;
	}
	
	public void add(Facility facility) {
		// Keyed by the facility's own Id, so adding a second facility with the same Id replaces
		// the first.
		facilities.put(facility.getId(), facility);
	}

	public Iterable<Facility> values() {
		return facilities.values();
	}

	public Facility getFacility(Id id) {
		return facilities.get(id);
	}

	public int size() {
		return facilities.size();
	}
	
	public Facility[] getFacilitiesArray() {
		// Returns a new array that is a snapshot of the current values.
		return facilities.values().toArray(new Facility[0]);
	}
}
