package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transit schedule kept in memory, filled by the readers with {@link #addStopFacility} and
 * {@link #addTransitLine}.
 */
public class TransitScheduleImpl implements TransitSchedule {

	/**
	 * LinkedHashMap keeps insertion order for the getters. A replaced entry keeps its old
	 * position.
	 */
	private final Map<Id, TransitLine> lines = new LinkedHashMap<>();
	private final Map<Id, TransitStopFacility> facilities = new LinkedHashMap<>();
	private final Attributes attributes = new Attributes();

	/**
	 * Adds a stop facility; a facility with the same id replaces the earlier one.
	 */
	public void addStopFacility(final TransitStopFacility stop) {
		// Route stops that were read earlier keep the facility object they were given, not the
		// replacement.
		this.facilities.put(stop.getId(), stop);
	}

	/**
	 * Adds a transit line; a line with the same id replaces the earlier one.
	 */
	public void addTransitLine(final TransitLine line) {
		this.lines.put(line.getId(), line);
	}

	@Override
	public Collection<TransitLine> getTransitLines() {
		return Collections.unmodifiableCollection(this.lines.values());
	}

	@Override
	public TransitLine getTransitLine(final Id lineId) {
		return this.lines.get(lineId);
	}

	@Override
	public int getNumberOfTransitLines() {
		return this.lines.size();
	}

	@Override
	public Collection<TransitStopFacility> getFacilities() {
		// A read-only view. It shows facilities that are added later.
		return Collections.unmodifiableCollection(this.facilities.values());
	}

	@Override
	public TransitStopFacility getFacility(final Id stopId) {
		return this.facilities.get(stopId);
	}

	@Override
	public int getNumberOfFacilities() {
		return this.facilities.size();
	}

	@Override
	public Attributes getAttributes() {
		return this.attributes;
	}

}
