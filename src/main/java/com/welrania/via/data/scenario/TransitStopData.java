/*
 * One stop of an assignment: the vehicle is there from arrivalTime to departureTime, and the
 * lookups in Transit and TransitUtils treat both ends as inclusive.
 */
package com.welrania.via.data.scenario;

import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;

public class TransitStopData {

	public final Id stopFacilityId;
	public final TId<TransitRouteStop> routeStopId;
	public final float arrivalTime, departureTime;

	public TransitStopData(Id stopFacilityId, TId<TransitRouteStop> routeStopId, float arrivalTime, float departureTime) {
		super();
		this.stopFacilityId = stopFacilityId;
		this.routeStopId = routeStopId;
		this.arrivalTime = arrivalTime;
		this.departureTime = departureTime;
	}

}
