/*
 * Holds the emissions of a cold start on one link, with the link and the pollutant amounts kept by
 * EmissionEvent. It is delivered only to the ColdEmissionEventHandler implementations that the
 * distributor selects.
 */
package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;

import java.util.EnumMap;

/**
 * Emissions of a vehicle starting with a cold engine (event type "coldEmissionEvent").
 */
public class ColdEmissionEvent extends EmissionEvent {

	public ColdEmissionEvent(final double time, final Id linkId, final EnumMap<Pollutant, Double> values) {
		super(time, linkId, values);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return ColdEmissionEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((ColdEmissionEventHandler) handler).handleEvent(this);
	}

}
