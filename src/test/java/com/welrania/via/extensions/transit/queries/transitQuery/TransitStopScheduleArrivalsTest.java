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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without events the stop details list the scheduled arrivals at the stop, each with the first
 * stop of its route as its origin.
 */
class TransitStopScheduleArrivalsTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void scheduledArrivalsNameTheRouteOrigin(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(s.model);
		}
		Path network = Files.writeString(dir.resolve("network.xml"), TransitTestScenario.NETWORK);
		Path schedule = Files.writeString(dir.resolve("schedule.xml"), TransitTestScenario.SCHEDULE);
		Dataset networkDs = ViaTestSteps.open(s.model, network);
		ViaTestSteps.addLayer(s.model, "network", Map.of("Network", networkDs));
		Dataset scheduleDs = ViaTestSteps.open(s.model, schedule);
		TransitScheduleLayer layer = (TransitScheduleLayer) ViaTestSteps.addLayer(s.model, "transitSchedule",
				Map.of("Transit Schedule", scheduleDs));

		TransitStopObject stop = new TransitStopObject(layer, layer.getSchedule().getFacility(Id.create("T")));
		TransitStopDetail detail = (TransitStopDetail) new TransitStopQueryAction(s.model).doAction(stop);

		// line 1 arrives at T 10 minutes after its departures from Alpha at 07:00 and 07:30
		assertEquals(2, detail.arrivalData.length);
		assertEquals(7 * 3600 + 600, detail.arrivalData[0].depTime);
		assertEquals("Alpha", detail.arrivalData[0].destination);
		assertEquals("Alpha", detail.arrivalData[1].destination);
	}
}
