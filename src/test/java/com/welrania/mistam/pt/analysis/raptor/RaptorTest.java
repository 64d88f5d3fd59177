/*
 * Builds a Raptor router over the shared two-line schedule and over a small schedule made in code,
 * then checks the parts of the routes it returns: the walk to a stop, each ride, the transfer, and
 * the walk to the goal. The minimal transfer time is set on the config before RaptorData.create
 * builds the data from it. The tests expect that setting to reject a connection leaving less than
 * 40 seconds after an arrival, and expect a transfer penalty in RaptorParameters to let a slower
 * direct ride win.
 */
package com.welrania.mistam.pt.analysis.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.mistam.pt.analysis.raptor.RaptorRoute.RoutePart;
import com.welrania.mistam.pt.transitSchedule.MatsimTransitScheduleReaderTest;
import com.welrania.mistam.pt.transitSchedule.DepartureImpl;
import com.welrania.mistam.pt.transitSchedule.TransitLineImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteImpl;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStopImpl;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitScheduleImpl;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacilityImpl;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordImpl;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RaptorTest {

	private static TransitSchedule schedule;
	private static Raptor raptor;

	@BeforeAll
	static void setUp() throws Exception {
		schedule = MatsimTransitScheduleReaderTest.readTwoLines();
		RaptorStaticConfig config = new RaptorStaticConfig();
		// This must be set before RaptorData.create receives the config.
		config.minimalTransferTime = 40;
		raptor = new Raptor(new RaptorCore(RaptorData.create(schedule, config, null)));
	}

	@Test
	void routesATripOverTheTransferStop() {
		// start 100 m from A at 06:55 (two and a half minutes walk), end 100 m from D
		RaptorRoute route = raptor.calcRoute(new CoordImpl(-100, 0), new CoordImpl(10100, 10000), 6 * 3600 + 55 * 60,
				new RaptorParameters());

		List<RoutePart> parts = route.getParts();
		assertEquals(4, parts.size());
		assertNull(parts.get(0).route);
		assertEquals(100.0, parts.get(0).distance, 1e-9);

		RoutePart ride1 = parts.get(1);
		assertEquals(Id.create("1e"), ride1.route.getId());
		assertEquals("bus", ride1.mode);
		assertEquals(Id.create("A"), ride1.fromStop.getId());
		assertEquals(Id.create("T"), ride1.toStop.getId());
		// The bus leaves A at 07:00 (25200 s) and reaches T 600 s later, at 07:10.
		assertEquals(7 * 3600, ride1.ptDepartureTime);
		assertEquals(7 * 3600 + 600, ride1.arrivalTime);
		assertEquals(10000.0, ride1.distance, 1e-9);

		// the tram at 07:05 has left when the bus arrives at 07:10, the one at 07:15 is caught
		RoutePart ride2 = parts.get(2);
		assertEquals(Id.create("2"), ride2.line.getId());
		assertEquals(Id.create("T"), ride2.fromStop.getId());
		// depTime is when the traveller is ready at T, 07:10, and ptDepartureTime is when the tram
		// leaves, 07:15. The five minutes between them are waiting time.
		assertEquals(7 * 3600 + 600, ride2.depTime);
		assertEquals(7 * 3600 + 900, ride2.ptDepartureTime);
		assertEquals(7 * 3600 + 1500, ride2.arrivalTime);

		assertNull(parts.get(3).route);
		assertEquals(Id.create("D"), parts.get(3).fromStop.getId());
		// The final 100 m walk adds 100 divided by the default beeline walk speed to the arrival
		// at D at 07:25 (7 × 3600 + 1500).
		assertEquals(7 * 3600 + 1500 + 100 / new RaptorStaticConfig().beelineWalkSpeed, parts.get(3).arrivalTime, 1e-6);
	}

	/**
	 * Asks for a trip against the direction of both lines, so the router can only offer walking.
	 */
	@Test
	void walksWhenNoVehicleConnects() {
		// no route runs from D back to A
		RaptorRoute route = raptor.calcRoute(new CoordImpl(10000, 10000), new CoordImpl(0, 0), 7 * 3600,
				new RaptorParameters());

		// With no ride possible, the whole trip is one walk from origin to destination with no
		// stops.
		assertEquals(1, route.getParts().size());
		RoutePart walk = route.getParts().get(0);
		assertNull(walk.route);
		assertNull(walk.fromStop);
		// The straight-line distance is √(10000² + 10000²) ≈ 14142 m.
		assertEquals(Math.hypot(10000, 10000), walk.distance, 1e-6);
		assertEquals(7 * 3600 + walk.distance / new RaptorStaticConfig().beelineWalkSpeed, walk.arrivalTime, 1e-6);
	}

	@Test
	void keepsTheMinimalTransferTimeAndWeighsTransfersByThePenalty() {
		// X: P-Q with a change at Q to Y (Q-R), or Z: P-R direct but slower
		TransitScheduleImpl s = new TransitScheduleImpl();
		TransitStopFacility p = stop(s, "P", 0);
		TransitStopFacility q = stop(s, "Q", 5000);
		TransitStopFacility r = stop(s, "R", 10000);
		line(s, "X", p, q, 300, 8 * 3600);
		line(s, "Y", q, r, 300, 8 * 3600 + 320, 8 * 3600 + 360);
		// Z leaves at 08:00 and takes 900 s, arriving at 08:15. X followed by Y can arrive at
		// 08:11.
		line(s, "Z", p, r, 900, 8 * 3600);
		RaptorStaticConfig config = new RaptorStaticConfig();
		config.minimalTransferTime = 40;
		Raptor router = new Raptor(new RaptorCore(RaptorData.create(s, config, null)));
		RaptorParameters params = new RaptorParameters();

		// Y at 08:05:20 leaves 20 s after X arrives, too soon; the one at 08:06 is taken
		List<RoutePart> parts = router.calcRoute(new CoordImpl(0, 0), new CoordImpl(10000, 0), 8 * 3600, params).getParts();
		// X reaches Q at 08:05:00, and the Y at 08:05:20 leaves 20 s later, below the 40 s
		// minimum. So the Y at 08:06 is taken, reaching R at 8 × 3600 + 660, 08:11.
		assertEquals(Id.create("Y"), parts.get(2).line.getId());
		assertEquals(8 * 3600 + 360, parts.get(2).ptDepartureTime);
		assertEquals(8 * 3600 + 660, parts.get(2).arrivalTime);

		// arriving 4 minutes later without a transfer beats a penalty of 10 minutes
		params.setTransferPenalty(600);
		parts = router.calcRoute(new CoordImpl(0, 0), new CoordImpl(10000, 0), 8 * 3600, params).getParts();
		// Three parts, walk, Z and walk, mean there is no transfer.
		assertEquals(3, parts.size());
		assertEquals(Id.create("Z"), parts.get(1).line.getId());
	}

	private static TransitStopFacility stop(final TransitScheduleImpl s, final String id, final double x) {
		// Each stop sits at (x, 0) and is added to the schedule so routes can refer to it.
		TransitStopFacility stop = new TransitStopFacilityImpl(Id.create(id), new CoordImpl(x, 0), false, null, id, null);
		s.addStopFacility(stop);
		return stop;
	}

	private static void line(final TransitScheduleImpl s, final String id, final TransitStopFacility from,
			final TransitStopFacility to, final double travelTime, final double... departures) {
		// Every route made here has two stops. The first has no arrival offset and departs at
		// offset 0; the second arrives after travelTime and has no departure offset.
		TransitRouteImpl route = new TransitRouteImpl(Id.create(id), null,
				List.of(new TransitRouteStopImpl(from, Time.getUndefinedTime(), 0, 1),
						new TransitRouteStopImpl(to, travelTime, Time.getUndefinedTime(), 1)), "bus", null);
		for (double d : departures) {
			// The id joins the route id with a double time, e.g. "X" + 28800.0 gives "X28800.0",
			// so each departure of a route gets its own id.
			route.addDeparture(new DepartureImpl(Id.create(id + d), null, d));
		}
		TransitLineImpl line = new TransitLineImpl(Id.create(id));
		line.addRoute(route);
		s.addTransitLine(line);
	}

}
