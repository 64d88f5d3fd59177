/*
 * Creates a stop area provider for the chosen grouping method; each call returns a new instance
 * with no areas collected yet.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StopAreaProviderUtil {
	private static final Logger log = LogManager.getLogger(TransitScheduleDisplaySettingsData.class);

    public static StopAreaProvider updateStopAreaProvider(
    		final StopAreaGenerationMethod method, final TransitScheduleLayer layer) {

		// create a provider for StopAreas for the current method
		switch (method) {
		case COORDINATE:
			return new CoordinateStopAreaProvider(layer);
		case ID:
			return new IdStopAreaProvider(layer);
		case NAME:
			return new NameStopAreaProvider();
		// Each current constant is handled above, so none of them reaches this branch; a null
		// method throws NullPointerException at the switch instead.
		default:
			log.error("Unsupported method: " + method);
			return null;
		}
	}

}
