/*
 * Carries the time, the link id and a per-pollutant map of emitted amounts for a vehicle driving
 * along a link, and sends itself to WarmEmissionEventHandler listeners.
 */
package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;

import java.util.EnumMap;

/**
 * Emissions of a vehicle driving along a link (event type "warmEmissionEvent").
 */
public class WarmEmissionEvent extends EmissionEvent {

	public WarmEmissionEvent(final double time, final Id linkId, final EnumMap<Pollutant, Double> values) {
		super(time, linkId, values);
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return WarmEmissionEventHandler.class;
	}

	/**
	 * The cast succeeds only for handlers implementing WarmEmissionEventHandler, the type
	 * getHandlerType reports.
	 */
	@Override
	void callHandler(final EventHandler handler) {
		((WarmEmissionEventHandler) handler).handleEvent(this);
	}

}
