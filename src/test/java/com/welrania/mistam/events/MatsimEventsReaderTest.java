/*
 * Feeds a small events XML file, plain and gzip-compressed, through FastMatsimEventsReader and
 * MatsimEventsReader into an EventsDistributorImpl, and checks what each registered handler
 * receives. A handler gets the kinds of events whose handler interfaces it implements. So one
 * Recorder collects seven kinds, while a method reference cast to one interface collects only that
 * kind. Further tests cover a time filter on the distributor, a malformed file read by both
 * readers, and a handler added between events.
 */
package com.welrania.mistam.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.Id;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MatsimEventsReaderTest {

	/**
	 * Each of the eight events covers one case: an end with coordinates, a departure, a link entry
	 * with a vehicle but no person, an unknown type, a time that is not a number, an emission with
	 * two pollutants, an arrival, and a start with a facility but no coordinates.
	 */
	private static final String EVENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n"
			+ "<event time=\"21600.0\" type=\"actend\" person=\"p1\" link=\"l1\" actType=\"home\" x=\"10.5\" y=\"20.0\"/>\n"
			+ "<event time=\"21600.0\" type=\"departure\" person=\"p1\" link=\"l1\" legMode=\"car\"/>\n"
			+ "<event time=\"21601.0\" type=\"entered link\" link=\"l2\" vehicle=\"v1\"/>\n"
			+ "<event time=\"21602.0\" type=\"someFutureType\" person=\"p1\"/>\n"
			+ "<event time=\"soon\" type=\"left link\" link=\"l2\" vehicle=\"v1\"/>\n"
			+ "<event time=\"21650.0\" type=\"warmEmissionEvent\" linkId=\"l2\" vehicleId=\"v1\" CO=\"0.5\" NOx=\"0.25\"/>\n"
			+ "<event time=\"21700.0\" type=\"arrival\" person=\"p1\" link=\"l2\" legMode=\"car\"/>\n"
			+ "<event time=\"21700.0\" type=\"actstart\" person=\"p1\" link=\"l2\" actType=\"work\" facility=\"f9\"/>\n"
			+ "</events>\n";

	/**
	 * JUnit gives each test its own empty temporary directory, so the tests cannot see each
	 * other's files.
	 */
	@TempDir
	Path dir;

	/** Records the events it receives, as a layer's data collector would. */
	private static class Recorder implements ActivityEndEventHandler, ActivityStartEventHandler,
			AgentDepartureEventHandler, AgentArrivalEventHandler, LinkEnterEventHandler, LinkLeaveEventHandler,
			WarmEmissionEventHandler {
		/**
		 * Events are kept in arrival order, and the assertions index into this list, so they
		 * depend on the reader delivering events in file order.
		 */
		final List<Event> events = new ArrayList<>();

		public void handleEvent(ActivityEndEvent event) { this.events.add(event); }
		public void handleEvent(ActivityStartEvent event) { this.events.add(event); }
		public void handleEvent(AgentDepartureEvent event) { this.events.add(event); }
		public void handleEvent(AgentArrivalEvent event) { this.events.add(event); }
		public void handleEvent(LinkEnterEvent event) { this.events.add(event); }
		public void handleEvent(LinkLeaveEvent event) { this.events.add(event); }
		public void handleEvent(WarmEmissionEvent event) { this.events.add(event); }
	}

	/**
	 * Reads the plain file with the fast reader and checks the fields of every event kind that is
	 * delivered.
	 */
	@Test
	void handlersReceiveTheEventsOfTheirKinds() throws IOException {
		Path file = this.dir.resolve("events.xml");
		Files.writeString(file, EVENTS);
		Recorder recorder = new Recorder();
		List<Event> departures = new ArrayList<>();
		EventsDistributorImpl distributor = new EventsDistributorImpl();
		distributor.addEventHandler(recorder);
		// The cast decides which handler interface the method reference implements, so this list
		// should receive departures only.
		distributor.addEventHandler((AgentDepartureEventHandler) departures::add);

		FastMatsimEventsReader reader = new FastMatsimEventsReader();
		reader.streamEventsFromFile(file.toString(), distributor, null);

		// the unknown type is skipped, the event without a readable time is skipped and counted
		assertEquals(1, reader.getNumberOfUnparseableEvents());
		List<Event> got = recorder.events;
		// Eight events, minus the unknown type and the one whose time is "soon", leaves six.
		assertEquals(6, got.size());
		ActivityEndEvent actEnd = (ActivityEndEvent) got.get(0);
		assertEquals(21600.0, actEnd.getTime());
		assertEquals(Id.create("p1"), actEnd.getPersonId());
		assertEquals("home", actEnd.getActType());
		assertEquals(10.5, actEnd.getX());
		// The actend event has no facility attribute, so its facility id is null.
		assertNull(actEnd.getFacilityId());
		assertEquals("car", ((AgentDepartureEvent) got.get(1)).getTransportMode());
		LinkEnterEvent enter = (LinkEnterEvent) got.get(2);
		assertEquals(Id.create("v1"), enter.getVehicleId());
		// The link entry names only a vehicle, so the person id is null.
		assertNull(enter.getPersonId());
		WarmEmissionEvent emission = (WarmEmissionEvent) got.get(3);
		assertEquals(0.5, emission.getAllValues().get(Pollutant.CO));
		assertEquals(0.25, emission.getAllValues().get(Pollutant.NOX));
		// The map holds only the pollutants present on the event, here CO and NOx, so its size is
		// 2.
		assertEquals(2, emission.getAllValues().size());
		assertEquals(Id.create("l2"), ((AgentArrivalEvent) got.get(4)).getLinkId());
		ActivityStartEvent actStart = (ActivityStartEvent) got.get(5);
		assertEquals(Id.create("f9"), actStart.getFacilityId());
		// A missing coordinate comes back as NaN, not 0. JUnit's double assertEquals counts NaN as
		// equal to NaN.
		assertEquals(Double.NaN, actStart.getX());

		// The departure-only handler received just the departure, the second event the recorder
		// saw.
		assertEquals(List.of(got.get(1)), departures);
	}

	/**
	 * Reads the gzip-compressed copy with MatsimEventsReader while a time filter sits in front of
	 * the handlers.
	 */
	@Test
	void readsCompressedFileThroughTimeFilter() throws IOException {
		Path file = this.dir.resolve("events.xml.gz");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
			out.write(EVENTS.getBytes(StandardCharsets.UTF_8));
		}
		Recorder recorder = new Recorder();
		List<Event> framing = new ArrayList<>();
		EventsDistributorImpl distributor = new EventsDistributorImpl();
		// The expected results show that events at both 21601 and 21650 pass, so both ends of the
		// range are kept.
		distributor.addFilter(new TimeEventFilter(21601, 21650));
		distributor.addEventHandler(recorder);
		distributor.addEventHandler((FirstEventHandler) framing::add);
		distributor.addEventHandler((FinalEventHandler) framing::add);

		// FirstEvent and FinalEvent are sent by hand around the read. Exactly two framing events
		// are expected, so the reader itself must not send them.
		distributor.handleEvent(new FirstEvent(null, null));
		new MatsimEventsReader().streamEventsFromFile(file.toString(), distributor, null);
		distributor.handleEvent(new FinalEvent());

		// Within 21601 to 21650, only the link entry at 21601 and the emission at 21650 remain.
		// The left-link event has no readable time.
		assertEquals(2, recorder.events.size());
		assertEquals(LinkEnterEvent.class, recorder.events.get(0).getClass());
		assertEquals(WarmEmissionEvent.class, recorder.events.get(1).getClass());
		// the events framing the read pass the filter
		assertEquals(2, framing.size());
	}

	/**
	 * The broken file keeps the header and the first two events, then holds an event tag that is
	 * never closed before </events>.
	 */
	@Test
	void malformedFileFailsAfterTheEventsBeforeTheFault() throws IOException {
		Path file = this.dir.resolve("broken.xml");
		Files.writeString(file, EVENTS.substring(0, EVENTS.indexOf("<event time=\"21601.0\""))
				+ "<event time=\"21601.0\" type=\"entered link\" link=\"l2\"</events>");
		Recorder recorder = new Recorder();
		EventsDistributorImpl distributor = new EventsDistributorImpl();
		distributor.addEventHandler(recorder);

		assertThrows(UncheckedIOException.class,
				() -> new MatsimEventsReader().streamEventsFromFile(file.toString(), distributor, null));
		// The two events before the fault are delivered before the exception, so a failed read can
		// still have fed handlers.
		assertEquals(2, recorder.events.size());
		// The fast reader must fail on the same file as well. The recorder count is not checked
		// again after it.
		assertThrows(UncheckedIOException.class,
				() -> new FastMatsimEventsReader().streamEventsFromFile(file.toString(), distributor, null));
	}

	/**
	 * The distributor is driven directly, without a reader, to show when a new handler starts
	 * receiving.
	 */
	@Test
	void handlerAddedLaterReceivesTheFollowingEvents() {
		EventsDistributorImpl distributor = new EventsDistributorImpl();
		List<Event> first = new ArrayList<>();
		List<Event> second = new ArrayList<>();
		distributor.addEventHandler((LinkLeaveEventHandler) first::add);
		LinkLeaveEvent e1 = new LinkLeaveEvent(1, null, Id.create("l"), Id.create("v"));
		distributor.handleEvent(e1);
		// This handler is added after e1 was sent, so it gets only e2.
		distributor.addEventHandler((LinkLeaveEventHandler) second::add);
		LinkLeaveEvent e2 = new LinkLeaveEvent(2, null, Id.create("l"), Id.create("v"));
		distributor.handleEvent(e2);
		// This link entry reaches neither list, since both handlers take only link-leave events.
		distributor.handleEvent(new LinkEnterEvent(3, null, Id.create("l"), Id.create("v")));

		assertEquals(List.of(e1, e2), first);
		assertEquals(List.of(e2), second);
	}

}
