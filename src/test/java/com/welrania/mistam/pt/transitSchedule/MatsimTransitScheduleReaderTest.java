/*
 * Reads transit schedule files and checks the stops, lines, routes, route profiles, network
 * routes, departures and attributes the reader builds. readTwoLines loads the two-line schedule
 * from the test resources, and the other pt tests call it to share that schedule. One test reads
 * that file with DTD lookup from local resources first, then sets the resolution back to NONE. The
 * other writes a version 1 file in which one stop is visited twice, to check how route stop ids
 * are numbered.
 */
package com.welrania.mistam.pt.transitSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatsimTransitScheduleReaderTest {

	/** The schedule the pt tests share: line 1 A-B-T, line 2 T-C-D, transfer at T. */
	public static TransitSchedule readTwoLines() throws Exception {
		// The resource is turned into a file path because the reader takes a file name, which
		// needs the resource to exist as a file on disk.
		Path file = Paths.get(MatsimTransitScheduleReaderTest.class.getResource("/com/welrania/mistam/pt/twoLines_v2.xml").toURI());
		return new MatsimTransitScheduleReader().readFile(file.toString(), null);
	}

	@Test
	void readsStopsLinesRoutesAndDeparturesOfVersion2() throws Exception {
		// as the program reads it: the DTD named by the file must come from the class path, not the web
		TransitSchedule schedule;
		// The DTD resolution is a static setting, so it is reset in the finally block; otherwise
		// later tests would run with it too.
		FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.LOCAL_FIRST);
		try {
			schedule = readTwoLines();
		} finally {
			FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.NONE);
		}

		assertEquals(5, schedule.getNumberOfFacilities());
		assertEquals(2, schedule.getNumberOfTransitLines());
		TransitStopFacility t = schedule.getFacility(Id.create("T"));
		assertEquals("Transfer", t.getName());
		assertEquals(10000.0, t.getCoord().getX());
		assertEquals(Id.create("lT"), t.getLinkId());
		assertTrue(schedule.getFacility(Id.create("B")).getIsBlockingLane());
		assertNull(schedule.getFacility(Id.create("B")).getName());
		// Stop C has no link reference, so its link id is null. Stop B has no name but is marked
		// as blocking the lane.
		assertNull(schedule.getFacility(Id.create("C")).getLinkId());

		TransitRoute r1 = schedule.getTransitLine(Id.create("1")).getRoute(Id.create("1e"));
		assertEquals("bus", r1.getTransportMode());
		assertEquals("A to T", r1.getDescription());
		List<TransitRouteStop> stops = r1.getStops();
		assertEquals(3, stops.size());
		assertSame(schedule.getFacility(Id.create("A")), stops.get(0).getStopFacility());
		// The first stop has no arrival offset and the last has no departure offset. Undefined
		// times are tested with Time.isUndefinedtime rather than compared to a value.
		assertTrue(Time.isUndefinedtime(stops.get(0).getArrivalOffset()));
		assertEquals(600.0, stops.get(2).getArrivalOffset());
		assertTrue(Time.isUndefinedtime(stops.get(2).getDepartureOffset()));
		// A route stop id joins the facility id and its visit number on the route, so "T^1" is the
		// first visit of T.
		assertEquals("T^1", stops.get(2).getRouteStopId().toString());

		assertEquals(Id.create("lA"), r1.getRoute().getStartLinkId());
		// The start and end links go to their own fields, and only the links between them, here l1
		// and lB, are listed.
		assertEquals(List.of(Id.create("l1"), Id.create("lB")), r1.getRoute().getLinkIds());
		assertEquals(Id.create("lT"), r1.getRoute().getEndLinkId());

		assertEquals(2, r1.getNumberOfDepartures());
		Departure d = r1.getDeparture(Id.create("d0730"));
		// 7.5 × 3600 = 27000 s, the 07:30 departure.
		assertEquals(7.5 * 3600, d.getDepartureTime());
		assertEquals(Id.create("bus2"), d.getVehicleId());

		TransitRoute r2 = schedule.getTransitLine(Id.create("2")).getRoute(Id.create("2n"));
		// Route 2n has no route element, so its network route is null, and it has no description
		// either.
		assertNull(r2.getRoute());
		assertNull(r2.getDescription());
		assertEquals(330.0, r2.getStops().get(1).getDepartureOffset());

		// each attribute belongs to the innermost element around it
		assertEquals("hand-made", schedule.getAttributes().getAttribute("source"));
		assertEquals(4, t.getAttributes().getAttribute("platforms"));
		assertEquals("East", schedule.getTransitLine(Id.create("1")).getAttributes().getAttribute("operator"));
		assertEquals(Boolean.FALSE, r1.getAttributes().getAttribute("night"));
		assertEquals(Boolean.TRUE, r1.getDeparture(Id.create("d0700")).getAttributes().getAttribute("extra"));
		assertNull(r1.getDeparture(Id.create("d0730")).getAttributes().getAttribute("extra"));
		// The stop's "platforms" attribute must not appear on the schedule.
		assertNull(schedule.getAttributes().getAttribute("platforms"));
	}

	@Test
	void readsVersion1AndNumbersRepeatedStopVisits(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("schedule.xml");
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE transitSchedule SYSTEM \"http://www.matsim.org/files/dtd/transitSchedule_v1.dtd\">\n"
				+ "<transitSchedule><transitStops>\n"
				+ "<stopFacility id=\"X\" x=\"1\" y=\"2\"/><stopFacility id=\"Y\" x=\"3\" y=\"4\"/>\n"
				+ "</transitStops><transitLine id=\"loop\"><transitRoute id=\"r\">\n"
				+ "<transportMode>bus</transportMode><routeProfile>\n"
				+ "<stop refId=\"X\" departureOffset=\"00:00:00\"/><stop refId=\"Y\" arrivalOffset=\"00:02:00\" departureOffset=\"00:02:00\"/>\n"
				+ "<stop refId=\"X\" arrivalOffset=\"00:04:00\"/></routeProfile>\n"
				+ "<route><link refId=\"only\"/></route>\n"
				+ "<departures><departure id=\"1\" departureTime=\"08:00:00\"/></departures>\n"
				+ "</transitRoute></transitLine></transitSchedule>\n");

		TransitSchedule schedule = new MatsimTransitScheduleReader().readFile(file.toString(), null);

		TransitRoute route = schedule.getTransitLine(Id.create("loop")).getRoute(Id.create("r"));
		// The loop visits X twice, so its stops are numbered X^1, Y^1 and X^2.
		assertEquals("X^1", route.getStops().get(0).getRouteStopId().toString());
		assertEquals("Y^1", route.getStops().get(1).getRouteStopId().toString());
		assertEquals("X^2", route.getStops().get(2).getRouteStopId().toString());
		// The two visits of X must give different ids, so that each visit remains its own route
		// stop.
		assertFalse(route.getStops().get(0).getRouteStopId().equals(route.getStops().get(2).getRouteStopId()));
		assertEquals(Id.create("only"), route.getRoute().getStartLinkId());
		assertEquals(Id.create("only"), route.getRoute().getEndLinkId());
		// A route of one link has that link as both start and end, with nothing between.
		assertTrue(route.getRoute().getLinkIds().isEmpty());
		// The departure has no vehicleRefId, so its vehicle id is null.
		assertNull(route.getDepartures().get(0).getVehicleId());
	}

}
