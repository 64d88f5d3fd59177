/*
 * One scheduled run of a vehicle and driver on a line, route and departure, starting at
 * departureTime; addTransitStop appends to stopData, which the time lookups read in list order, so
 * stops are expected in ascending time order.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

public class TransitAssignment {

	public final float departureTime;
	public final Id lineId;
	public final Id routeId;
	public final Id departureId;
	public final Id driverId;
	public final Id vehicleId;
	public final List<TransitStopData> stopData = new ArrayList<>(5);

	public TransitAssignment(float departureTime, Id lineId, Id routeId, Id departureId, Id driverId, Id vehicleId) {
		super();
		this.departureTime = departureTime;
		this.lineId = lineId;
		this.routeId = routeId;
		this.departureId = departureId;
		this.driverId = driverId;
		this.vehicleId = vehicleId;
	}

	public void addTransitStop(TransitStopData data) {
		this.stopData.add(data);
	}
}
