package com.welrania.via.extensions.transit.queries.transitQuery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.welrania.via.extensions.transit.TransitTestScenario;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stop details query, picked from the query menu of a stop, counts the boardings and
 * alightings the events show at the stop.
 */
class TransitStopQueryTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void countsBoardingsAndTransfersAtTheStopWithinTheTimeRange(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		// doAction returns the stop detail itself, and setTimeRange updates its statsValues in
		// place.
		TransitStopDetail detail = (TransitStopDetail) s.doAction(s.stopObject("T"), TransitStopQueryAction.class);

		// at T p2 ends its trip (25806) and p1 changes from line 1 (25805) to line 2 (26100)
		detail.setTimeRange(0, 24 * 3600);
		// trip starts, trip ends, boardings and alightings on a change at the same stop, at another stop
		assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 0 }, detail.statsValues);

		// the range includes its start and excludes its end: only p1's alighting at 25805 is left
		detail.setTimeRange(25805, 25806);
		// p1's boarding at 26100 also lies outside this range.
		assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0 }, detail.statsValues);
	}
}
