package com.welrania.via.extensions.transit.layers.transitschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transfer attributes of the schedule layer's stops count the passengers changing vehicles
 * within a trip: p1 leaves line 1 at T and enters line 2 there; p2 ends its trip at T.
 */
class TransitStopTransferAttributesTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void aChangeOfVehicleIsATransferAtTheStop(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		// 7.2 h = 25920 s, that is 07:12. The hourly attributes then look at the same hour as the
		// trips.
		float seven = 7.2f * 3600;
		for (String name : new String[] { "Overall Transfer Entering Passengers", "Overall Transfer Leaving Passengers",
				"Hourly Transfer Entering Passengers", "Hourly Transfer Leaving Passengers" }) {
			NumericTransitStopAttribute a = (NumericTransitStopAttribute) s.layer.stopAttributes().getAttributeByName(name);
			assertEquals(1, a.getValue(s.stop("T"), seven), name + " at T");
			// No one changes vehicles at A, B or D, so the sum over those stops is expected to be
			// zero.
			assertEquals(0, a.getValue(s.stop("A"), seven) + a.getValue(s.stop("B"), seven) + a.getValue(s.stop("D"), seven), name);
		}
	}
}
