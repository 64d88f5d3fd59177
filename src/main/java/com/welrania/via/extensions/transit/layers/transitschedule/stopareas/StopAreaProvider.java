/*
 * Maps a stop facility to the stop area that groups it.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;

public interface StopAreaProvider {

	StopArea getStopArea(TransitStopFacility f);

}
