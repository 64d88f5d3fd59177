/*
 * Runs the departures query on route 1e of the test scenario and checks that the result lists both
 * departures sorted by time, under the title "Departures of line / route".
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.extensions.transit.TransitTestScenario;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "List Departures" from the query menu of a route lists the route's departures by time.
 */
class RouteDeparturesActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void listsTheDeparturesOfTheRouteByTime(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		DeparturesQueryResult result = (DeparturesQueryResult) s.doAction(s.routeObject("1", "1e"),
				RouteDeparturesAction.class);

		// the schedule lists d2 (07:30) before d1 (07:00)
		assertEquals(2, result.data.length);
		assertEquals("d1", result.data[0].departureId.toString());
		// 7 * 3600 = 25200 s is 07:00, and 7.5 * 3600 = 27000 s is 07:30. So d1 comes first even
		// though the schedule lists it second.
		assertEquals(7 * 3600, result.data[0].depTime);
		assertEquals("d2", result.data[1].departureId.toString());
		assertEquals(7.5 * 3600, result.data[1].depTime);
		assertEquals("Departures of 1 / 1e", result.getName());
	}
}
