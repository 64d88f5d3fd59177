/*
 * Sends a hand-built sequence of transit events to three trackers registered on one
 * EventsDistributorImpl, then asks each tracker what it knows for a vehicle and a time. The
 * assignment tracker looks up the scheduled time of the departure a driver starts in the shared
 * two-line schedule. The events follow one bus through stops A and B, then through a second run on
 * a departure id that the schedule does not contain.
 */
package com.welrania.mistam.pt.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.TransitDriverStartsEvent;
import com.welrania.mistam.events.VehicleArrivesAtFacilityEvent;
import com.welrania.mistam.events.VehicleDepartsAtFacilityEvent;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReaderTest;
import com.welrania.utils.data.Id;

import org.junit.jupiter.api.Test;

public class VehicleTrackersTest {

	private static final Id BUS = Id.create("bus1");
	private static final Id A = Id.create("A");
	private static final Id B = Id.create("B");

	@Test
	void followsAVehicleThroughItsStops() throws Exception {
		VehicleAssignmentTracker assignments = new VehicleAssignmentTracker(MatsimTransitScheduleReaderTest.readTwoLines());
		VehicleAtStopTracker atStop = new VehicleAtStopTracker();
		VehicleAtCurrentStopTracker current = new VehicleAtCurrentStopTracker();
		EventsDistributorImpl events = new EventsDistributorImpl();
		events.addEventHandler(assignments);
		events.addEventHandler(atStop);
		events.addEventHandler(current);

		events.handleEvent(new TransitDriverStartsEvent(25190, Id.create("drv"), BUS, Id.create("1"), Id.create("1e"), Id.create("d0700")));
		events.handleEvent(new VehicleArrivesAtFacilityEvent(25200, BUS, A));
		assertEquals(A, current.getCurrentStopFacilityIdForVehicle(BUS));
		events.handleEvent(new VehicleDepartsAtFacilityEvent(25230, BUS, A));
		// Leaving A clears the current stop, so between stops the vehicle has none.
		assertNull(current.getCurrentStopFacilityIdForVehicle(BUS));
		events.handleEvent(new VehicleArrivesAtFacilityEvent(25500, BUS, B));
		events.handleEvent(new VehicleDepartsAtFacilityEvent(25520, BUS, B));
		// an unknown departure leaves the scheduled time unknown
		events.handleEvent(new TransitDriverStartsEvent(26000, Id.create("drv"), BUS, Id.create("1"), Id.create("1e"), Id.create("none")));
		events.handleEvent(new VehicleArrivesAtFacilityEvent(26100, BUS, A));
		assertEquals(A, current.getCurrentStopFacilityIdForVehicle(BUS));

		// Stop info covers a half-open interval: it is present from the arrival at 25200 through
		// 25229 and gone at the departure time 25230.
		assertNull(atStop.getStopInfo(BUS, 25199));
		assertEquals(A, atStop.getStopInfo(BUS, 25200).stopFacilityId);
		assertEquals(1, atStop.getStopInfo(BUS, 25229).visit);
		assertNull(atStop.getStopInfo(BUS, 25230));
		assertEquals(B, atStop.getStopInfo(BUS, 25510).stopFacilityId);
		// 25800 falls between leaving B at 25520 and reaching A again at 26100, so there is no
		// stop.
		assertNull(atStop.getStopInfo(BUS, 25800));
		// At 26200 the bus is at A for the second time and has not departed yet, so the visit
		// count is 2.
		assertEquals(2, atStop.getStopInfo(BUS, 26200).visit);
		assertNull(atStop.getStopInfo(Id.create("other"), 25200));

		// 25000 is before the driver started at 25190, so there is no assignment yet.
		assertNull(assignments.getVehicleData(BUS, 25000));
		VehicleAssignmentTracker.VehicleData first = assignments.getVehicleData(BUS, 25999);
		assertEquals(Id.create("1"), first.getLineId());
		assertEquals(Id.create("1e"), first.getRouteId());
		// The scheduled time of d0700 is 25200 seconds, that is 07:00, taken from the schedule
		// rather than from the event time.
		assertEquals(25200.0, first.getDepartureTime());
		assertEquals(Id.create("none"), assignments.getVehicleData(BUS, 26000).getDepartureId());
		// The id "none" is kept even though the schedule lacks it, but its departure time is NaN.
		assertEquals(Double.NaN, assignments.getVehicleData(BUS, 26000).getDepartureTime());

		current.reset();
		// reset() drops all current stops.
		assertNull(current.getCurrentStopFacilityIdForVehicle(BUS));
	}

}
