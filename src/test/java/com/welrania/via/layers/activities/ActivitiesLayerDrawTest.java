/*
 * Builds agent layers from a small network and events through the factory registered as "agents".
 * The first test renders the view and checks that the agent's activity colours its spot. The
 * second test replaces the layer once and checks that "Export Trips…" appears once among the
 * layer's actions. The rendering test compares the pixel at the agent's position with a background
 * pixel. It takes fresh screenshots until the two differ, up to 20 times.
 */
package com.welrania.via.layers.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activities layer made from events by its registered factory draws an agent's current
 * activity into the view.
 */
class ActivitiesLayerDrawTest {

	@Test
	void activityIsDrawnWhereTheAgentIs(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = DataLoading.load(s.model, dir.resolve("network.xml"), DataLoading.network("""
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="3" x="1000" y="1000"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
					<link id="b" from="2" to="3" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
				</links>
				"""), NetworkDataset.class);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="100.0" type="actend" person="p1" link="a" actType="home"/>
				<event time="100.0" type="departure" person="p1" link="a" legMode="car"/>
				<event time="300.0" type="arrival" person="p1" link="b" legMode="car"/>
				<event time="300.0" type="actstart" person="p1" link="b" actType="work"/>
				</events>
				""", EventsDataset.class);
		s.model.addLayer(DataLoading.layerFactory(s.model, "agents").createLayer(Map.of("Network", network, "Events", events)));
		// as Via.magicLoad: the events are read once the layers wait for them
		events.load();
		// Waits for the background loading of the events to end before jumping in time, so the
		// agent's state at 500 s is known.
		ViaBackgroundWorker.waitUntilFinished();

		// at 500 p1 works at the end of link b, (1000, 1000); zoomed out once so it is off the edge
		s.model.timeModel().jumpToTime(500);
		s.model.getView().zoomOut();
		// Both pixels start at 0 so that the loop runs at least once. It goes on until the pixels
		// differ or 20 screenshots are taken, since drawing may lag behind the jump.
		int background = 0;
		int work = 0;
		for (int i = 0; i < 20 && work == background; i++) {
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("shot" + i + ".png"));
			// Model point (500, 500) lies on neither link a, from (0, 0) to (1000, 0), nor link b,
			// from (1000, 0) to (1000, 1000), so it shows the background.
			background = ViaTestSteps.pixelAt(image, s.model.getView(), 500, 500);
			work = ViaTestSteps.pixelAt(image, s.model.getView(), 1000, 1000);
		}
		assertNotEquals(background, work, "the activity is not drawn");
	}

	@Test
	void replacedAgentsLayerOffersExportTripsOnce(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		EventsDataset events = TestNetwork.trips(s.model, dir, 100);
		ActivitiesLayerImpl layer = null;
		// In the first pass there is no layer to remove. In the second pass the first layer is
		// removed before its replacement is added, so the check runs on a layer added after
		// another was removed.
		for (int i = 0; i < 2; i++) {
			if (layer != null) {
				s.model.removeLayer(layer);
			}
			layer = (ActivitiesLayerImpl) DataLoading.layerFactory(s.model, "agents").createLayer(Map.of("Network", network, "Events", events));
			s.model.addLayer(layer);
		}
		List<Object> names = new ArrayList<>();
		for (Action action : layer.getLayerActions()) {
			names.add(action.getValue(Action.NAME));
		}
		// Counts exact matches of the name with its ellipsis character. The full list goes into
		// the failure message.
		assertEquals(1, Collections.frequency(names, "Export Trips\u2026"), names.toString());
	}
}
