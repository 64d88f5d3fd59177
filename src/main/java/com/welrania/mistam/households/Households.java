package com.welrania.mistam.households;

import com.welrania.utils.data.Id;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The households of a scenario by id, in the order they were added.
 */
public class Households {

	/**
	 * LinkedHashMap keeps insertion order. A replaced household keeps the position of the first
	 * one with its id.
	 */
	private final Map<Id, Household> households = new LinkedHashMap<>();

	/**
	 * Adds the household; one with the same id is replaced.
	 */
	public void addHousehold(final Household household) {
		this.households.put(household.getId(), household);
	}

	/**
	 * @return the household, or null if there is none with that id
	 */
	public Household getHousehold(final Id id) {
		return this.households.get(id);
	}

	public Collection<Household> households() {
		// A read-only view: later additions show through, but callers cannot change the map
		// through it.
		return Collections.unmodifiableCollection(this.households.values());
	}

	public int householdCount() {
		return this.households.size();
	}

}
