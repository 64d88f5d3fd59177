package com.welrania.via.layers.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.VehicleSelector;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Where the vehicles layer draws a vehicle along its links, and when it hides a vehicle's label.
 */
public class VehiclesLayerPositionTest {

	/** Takes the place of a vehicle symbol and keeps where the layer puts vehicle v1. */
	private static final class PositionRecorder implements VehiclePainter {
		/**
		 * Written by the drawing thread and polled by the test thread.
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
			if (trip.getId().toString().equals("v1")) {
				this.position = new float[] { x, y, dx, dy };
			}
		}

		public Icon getIcon() {
			return null;
		}
	}

	/** A vehicles layer made by the registered factory: v1 drives link a from 100, link b from 200 to 300. */
	private static VehiclesLayerImpl layerWithTrip(ViaTestSetup s, Path dir) throws Exception {
		NetworkDataset network = DataLoading.straightLinksAB(s.model, dir);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), DataLoading.carToWork(100, ""), EventsDataset.class);

		VehiclesLayerImpl layer = (VehiclesLayerImpl) DataLoading.layerFactory(s.model, "vehicles")
				.createLayer(Map.of("Network", network, "Events", events));
		s.model.addLayer(layer);
		// as Via.magicLoad: the events are read once the layers wait for them
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		return layer;
	}

	@Test
	void eventsPlaceTheVehicleOnItsLinkAtTheGivenTime(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		VehiclesLayerImpl layer = layerWithTrip(s, dir);

		PositionRecorder recorder = new PositionRecorder();
		// The fixed symbol is replaced, so the layer hands v1's position to the recorder.
		layer.getAgentGroups().get(0).symbolOptionGroup.optionFixed = new Option<>(null, "recorder", recorder);
		// v1 entered link b at 200 and leaves it at 300: at 250 it is half way along b
		s.model.timeModel().jumpToTime(250);
		// Up to 100 redraws 50 ms apart, about 5 s, stopping at the first recorded position.
		for (int i = 0; i < 100 && recorder.position == null; i++) {
			s.model.requestRedraw();
			Thread.sleep(50);
		}
		float[] p = recorder.position;
		assertNotNull(p, "vehicle v1 is drawn at 250");
		// (250 - 200) / (300 - 200) = 0.5, half way along b.
		assertEquals(1500, p[0], 1e-3);
		// beside the link, heading along it
		assertEquals(0, p[1], 5);
		assertEquals(1, p[2], 1e-6);
		assertEquals(0, p[3], 1e-6);

		// before it enters b, v1 is on its departure link a, which has no link enter event
		recorder.position = null;
		s.model.timeModel().jumpToTime(150);
		for (int i = 0; i < 100 && recorder.position == null; i++) {
			s.model.requestRedraw();
			Thread.sleep(50);
		}
		p = recorder.position;
		assertNotNull(p, "vehicle v1 is drawn at 150");
		// Only the range is checked, since no enter event fixes when v1 started along a.
		assertTrue(p[0] >= 0 && p[0] <= 1000, "on link a: " + p[0]);
	}

	/**
	 * "Select vehicles within a region": a vehicle left out of the selection is hidden, and so is
	 * its label.
	 */
	@Test
	void labelOfAVehicleLeftOutOfTheSelectionIsHidden(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		VehiclesLayerImpl layer = layerWithTrip(s, dir);
		// the selection places vehicles on the scenario's network layer
		DataLoading.layerFactory(s.model, "network").createLayer(Map.of("Network", layer.networkDataSet));
		ViaBackgroundWorker.waitUntilFinished();
		GroupDisplaySettings group = layer.getAgentGroups().get(0);
		// An empty symbol, so the magenta pixels counted come from the label alone.
		group.symbolOptionGroup.optionFixed = new Option<>(null, "empty", new EmptyVehiclePainter());
		group.showLabels = true;
		// A wide label gives many pixels to count.
		group.labelTextGroup.parts.add(new LabelPart("MMMMMMMM", null, ""));
		// Opaque magenta, the colour drawnPixels counts.
		group.labelColorGroup.colorFixed = 0xffff00ff;
		s.model.timeModel().jumpToTime(150);
		int drawn = 0;
		for (int i = 0; i < 20 && drawn == 0; i++) {
			drawn = drawnPixels(s, dir);
		}
		assertTrue(drawn > 0, "the label of v1 is drawn");

		// a region away from v1, so v1 is left out of the selection
		new VehicleSelector(layer.getScenario(), s.model).doQuery(new Position(0, 0, -100, -100), new Position(0, 0, -50, -50));
		// Several frames, so a label that shows up again on a later frame also fails.
		for (int i = 0; i < 3; i++) {
			assertEquals(0, drawnPixels(s, dir), "the label of a hidden vehicle is drawn");
		}
	}

	/** the number of magenta (label) pixels of a frame */
	private static int drawnPixels(ViaTestSetup s, Path dir) throws InterruptedException {
		// A new file name for every shot.
		BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("shot" + System.nanoTime() + ".png"));
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int c = image.getRGB(x, y);
				// Red and blue above 200, green below 60: magenta, with room for smoothed edges.
				if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) < 60 && (c & 0xff) > 200) {
					count++;
				}
			}
		}
		return count;
	}
}
