package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;

import java.util.EnumMap;

/**
 * Common data of the emission events: the link and the amount of each pollutant emitted there.
 */
abstract class EmissionEvent extends Event {

	private final Id linkId;
	private final EnumMap<Pollutant, Double> values;

	EmissionEvent(final double time, final Id linkId, final EnumMap<Pollutant, Double> values) {
		super(time);
		this.linkId = linkId;
		this.values = values;
	}

	public Id getLinkId() {
		return this.linkId;
	}

	/**
	 * The amount per pollutant; pollutants the event does not name are missing from the map.
	 */
	public EnumMap<Pollutant, Double> getAllValues() {
		// Returns the map itself, so a handler changing it changes what later handlers of the same
		// event see.
		return this.values;
	}

}
