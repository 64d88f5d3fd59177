package com.welrania.via.extensions.transit.queries.transitQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.TransitPlugin;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.queries.Position;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without events the stop details list the scheduled arrivals at the stop, each with the first
 * stop of its route as its origin, and the scheduled departures at the stops, each once.
 */
class TransitStopScheduleArrivalsTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void scheduledArrivalsNameTheRouteOrigin(@TempDir Path dir) throws Exception {
		// Only the network and the schedule are loaded, with no events, so the details come from
		// the schedule alone.
		ViaTestSetup s = new ViaTestSetup();
		TransitScheduleLayer layer = scheduleLayer(s, dir);

		TransitStopObject stop = new TransitStopObject(layer, layer.getSchedule().getFacility(Id.create("T")));
		TransitStopDetail detail = (TransitStopDetail) new TransitStopQueryAction(s.model).doAction(stop);

		// line 1 arrives at T 10 minutes after its departures from Alpha at 07:00 and 07:30
		assertEquals(2, detail.arrivalData.length);
		// 7 * 3600 + 600 = 25800 s, 07:10, the earlier of the two arrivals.
		assertEquals(7 * 3600 + 600, detail.arrivalData[0].depTime);
		// The origin is given by the stop's name, not its id.
		assertEquals("Alpha", detail.arrivalData[0].destination);
		assertEquals("Alpha", detail.arrivalData[1].destination);
	}

	/**
	 * 07:00 is 25200 s, 07:05 is 25500 s, 07:30 is 27000 s and 07:35 is 27300 s. Each is listed
	 * once. They are sorted because the order of departureData is not fixed.
	 */
	@Test
	void stopsOfOneRouteInARectangleListEachScheduledDepartureOnce(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		TransitScheduleLayer layer = scheduleLayer(s, dir);

		// the layer's stop query, dragged over A and B, both on route 1e
		TransitStopDetail detail = (TransitStopDetail) new TransitQuery(layer, s.model).doQuery(new Position(0, 0, -100, -100),
				new Position(0, 0, 3100, 100));

		// 07:00 and 07:30 from A, 07:05 and 07:35 from B
		assertEquals(List.of(25200.0, 25500.0, 27000.0, 27300.0),
				Arrays.stream(detail.departureData).map(d -> d.depTime).sorted().toList());
	}

	private static TransitScheduleLayer scheduleLayer(ViaTestSetup s, Path dir) throws Exception {
		// The plugin's extensions are initialised on the model before any dataset is opened or
		// layer added.
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(s.model);
		}
		Path network = Files.writeString(dir.resolve("network.xml"), TransitTestScenario.NETWORK);
		Path schedule = Files.writeString(dir.resolve("schedule.xml"), TransitTestScenario.SCHEDULE);
		Dataset networkDs = ViaTestSteps.open(s.model, network);
		// The schedule layer is added after the network layer, each with its dataset under the
		// name given here.
		ViaTestSteps.addLayer(s.model, "network", Map.of("Network", networkDs));
		Dataset scheduleDs = ViaTestSteps.open(s.model, schedule);
		TransitScheduleLayer layer = (TransitScheduleLayer) ViaTestSteps.addLayer(s.model, "transitSchedule",
				Map.of("Transit Schedule", scheduleDs));
		return layer;
	}
}
