package com.welrania.via.extensions.transit.layers.ptvehatstop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.TransitPlugin;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.layers.vehicles.VehiclePainter;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "vehicles at stop" layer, made by its registered factory from a network and events, shows a
 * transit vehicle at the end of the link it stopped on while it stands at the stop.
 */
class VehAtStopLayerTest {

	/** Takes the place of the vehicle symbol and keeps where the layer draws a vehicle. */
	private static final class PositionRecorder implements VehiclePainter {
		/**
		 * Volatile because the layer's drawing writes it while the test thread polls it.
		 */
		volatile float[] position = null;

		public void setPainter(ViaDrawer painter) {
		}

		public String getIdentifier() {
			return "recorder";
		}

		public String getName() {
			return "Recorder";
		}

		public void setSize(float size) {
		}

		public void displayVehicle(VehicleTrack trip, float x, float y, float dx, float dy, int carColor, float size) {
			// The order is x, y, dx, dy, which is the order of the array compared in the test.
			this.position = new float[] { x, y, dx, dy };
		}

		public Icon getIcon() {
			return null;
		}
	}

	@Test
	void vehicleIsDrawnAtTheStopItStandsAt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		EventsDataset events = busStopsAtA(s, dir, """
				<event time="25300" type="entered link" link="lB" vehicle="bus1"/>
				<event time="25500" type="VehicleArrivesAtFacility" vehicle="bus1" facility="B"/>
				<event time="25510" type="VehicleDepartsAtFacility" vehicle="bus1" facility="B"/>
				<event time="25600" type="entered link" link="lT" vehicle="bus1"/>
				""");
		// busStopsAtA adds the "transit vehicles" layer last, so it is the last layer in the list.
		VehAtStopLayer layer = (VehAtStopLayer) s.model.getLayers().get(s.model.getLayers().size() - 1);
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// The range runs from bus1's arrival at A (25190), not from the driver start at 25140, up
		// to its last event, entering lT at 25600.
		assertEquals(25190f, layer.getMinTime());
		assertEquals(25600f, layer.getMaxTime());

		PositionRecorder recorder = new PositionRecorder();
		layer.setVehiclePainter(recorder);
		s.model.getView().zoomTo(-1000f, -1000f, 7000f, 7000f);
		// at B, bus1 stands at the end of lB, heading along it
		s.model.timeModel().jumpToTime(25505);
		// Redraws up to 100 times, 50 ms apart (about 5 s), until the painter has been called
		// once.
		for (int i = 0; i < 100 && recorder.position == null; i++) {
			s.model.requestRedraw();
			Thread.sleep(50);
		}
		// lB ends at x = 3000, y = 0, and runs along +x, so the direction is (1, 0).
		assertArrayEquals(new float[] { 3000, 0, 1, 0 }, recorder.position);
	}

	@Test
	void aLayerRemovedBeforeItsEventsWereLoadedGivesTheBusNoStops(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		EventsDataset events = busStopsAtA(s, dir, "");
		// The layer is removed while its events are still unread.
		s.model.removeLayer(s.model.getLayers().get(s.model.getLayers().size() - 1));
		// the events are loaded for another layer, e.g. a vehicles layer, which reads the tracks' stops
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		VehicleTrack bus = s.scenario.vehicleTracks().get(Id.create("bus1"));
		// Either no track exists or it has no stops. A removed layer must not still record
		// parkings when its events are read later.
		assertTrue(bus == null || bus.getParkings().isEmpty());
	}

	/**
	 * The transit plug-in started as Via.loadPlugins starts it and its "transit vehicles" layer
	 * added over the test network and bus1's events: its driver starts and it stops at A, then
	 * the later events. The events are not loaded yet.
	 */
	private static EventsDataset busStopsAtA(ViaTestSetup s, Path dir, String laterEvents) throws Exception {
		// Each extension is initialised as plug-in start does, so the "transit vehicles" layer
		// type can be added below.
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(s.model);
		}
		NetworkDataset network = DataLoading.load(s.model, dir.resolve("network.xml"), TransitTestScenario.NETWORK, NetworkDataset.class);
		// laterEvents goes before the closing tag. An empty string leaves only the start and the
		// stop at A.
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="25140" type="TransitDriverStarts" driverId="pt_bus1" vehicleId="bus1" transitLineId="1" transitRouteId="1e" departureId="d1"/>
				<event time="25140" type="departure" person="pt_bus1" link="lA" legMode="car"/>
				<event time="25190" type="VehicleArrivesAtFacility" vehicle="bus1" facility="A"/>
				<event time="25210" type="VehicleDepartsAtFacility" vehicle="bus1" facility="A"/>
				""" + laterEvents + "</events>\n", EventsDataset.class);
		ViaTestSteps.addLayer(s.model, "transit vehicles", Map.of("Network", network, "Events", events));
		return events;
	}
}
