/*
 * One agent's ride on a transit vehicle, with times, trip index and vehicle fixed at construction.
 * Line, route, departure and stop ids start null until Transit.completeTransitLegs fills them; the
 * facility getters return null while stop ids are unset.
 */
package com.welrania.via.data.scenario;

import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;

public class TransitLeg {

	public final float startTime, boardingTime, endTime;
	public final int tripIdx;
	public final Id vehicleId;

	public TId<TransitRouteStop> boardingStopId, leavingStopId;
	public Id lineId, routeId, departureId;

	public TransitLeg(float startTime, float boardingTime, float endTime, int tripIdx, Id vehicleId) {
		this.startTime = startTime;
		this.boardingTime = boardingTime;
		this.endTime = endTime;
		this.tripIdx = tripIdx;
		this.vehicleId = vehicleId;
	}

	public Id getBoardingStopFacilityId(Transit transit) {
		return TransitUtils.getStopFacilityId(this.boardingStopId, transit);
	}

	public Id getLeavingStopFacilityId(Transit transit) {
		return TransitUtils.getStopFacilityId(this.leavingStopId, transit);
	}

}
