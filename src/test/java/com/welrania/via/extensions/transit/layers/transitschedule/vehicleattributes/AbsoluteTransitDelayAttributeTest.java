/*
 * Checks the values listed by the vehicles' delay attribute when the route's first listed
 * departure never runs. The scenario is loaded with a hand-written event stream in which only bus1
 * drives route 1e. The attribute is found among the vehicle track attributes by its type. Its
 * values are then collected in the order they are reported, and the first two are compared.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.extensions.transit.TransitTestScenario;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transit vehicles' delay attribute over the test scenario's schedule and events.
 */
class AbsoluteTransitDelayAttributeTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void delaysOfARunAreListedAfterADepartureThatNoVehicleRan(@TempDir Path dir) throws Exception {
		// route 1e lists its 07:30 departure d2 (bus2) before d1 (07:00, bus1); only bus1 runs,
		// leaving A and B twenty seconds late
		TransitTestScenario s = TransitTestScenario.load(dir, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n"
				+ ev("25140", "TransitDriverStarts", "driverId=\"pt_bus1\" vehicleId=\"bus1\" transitLineId=\"1\" transitRouteId=\"1e\" departureId=\"d1\"")
				+ ev("25140", "PersonEntersVehicle", "person=\"pt_bus1\" vehicle=\"bus1\"")
				+ ev("25200", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"A\"")
				+ ev("25220", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"A\"")
				+ ev("25510", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"B\"")
				+ ev("25520", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"B\"")
				+ ev("25800", "VehicleArrivesAtFacility", "vehicle=\"bus1\" facility=\"T\"")
				+ ev("25820", "VehicleDepartsAtFacility", "vehicle=\"bus1\" facility=\"T\"")
				+ "</events>\n");
		// the delay attribute the schedule layer adds to the vehicles
		AbsoluteTransitDelayAttribute delay = (AbsoluteTransitDelayAttribute) s.layer.getScenario().vehicleTracks().getAttributes()
				.getAttributes().stream().filter(a -> a instanceof AbsoluteTransitDelayAttribute).findFirst().orElseThrow();
		List<Double> values = new ArrayList<>();
		// listValues reports each value with a duration, and only the values are kept, in the
		// order they arrive.
		delay.listValues((value, duration) -> values.add(value));
		// At A the bus arrives at 25200 (07:00, the time of d1) and departs at 25220, which gives
		// 20. limit(2) ignores any later values, and the message prints the whole list on failure.
		assertEquals(List.of(20.0, 20.0), values.stream().limit(2).toList(), values.toString());
	}

	/**
	 * Builds one self-closing event element, with time in seconds since midnight. The attribute
	 * text is inserted as given, so it must already be valid XML attributes.
	 */
	private static String ev(String time, String type, String attributes) {
		return "<event time=\"" + time + "\" type=\"" + type + "\" " + attributes + "/>\n";
	}
}
