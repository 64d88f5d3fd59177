package com.welrania.via.extensions.transit.layers.passengerflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.layers.LayerFactory;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The passenger flow layer, loaded without restricting it to a person group, draws a circle at
 * each stop where passengers enter a vehicle.
 */
class PassengerFlowLayerTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void drawsThePassengersEnteringAtEachStop(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		Map<String, Dataset> datasets = Map.of("Transit Schedule",
				s.model.getDataManager().getDataSet(TransitScheduleDataset.class), "Events",
				s.model.getDataManager().getDataSet(EventsDataset.class));
		PassengerFlowLayer layer = null;
		// The last PassengerFlowLayerFactory the registry offers makes the layer. If none is
		// registered, layer stays null and the test fails no later than getSettingsPanel.
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if (factory instanceof PassengerFlowLayerFactory) {
				layer = (PassengerFlowLayer) factory.createLayer(datasets);
			}
		}
		s.model.addLayer(layer);
		JPanel settings = layer.getSettingsPanel();
		// circles of about a kilometre for one passenger
		JSlider size = TestDialogs.find(settings, JSlider.class, slider -> true);
		// The slider is set on the event thread, and the test waits for it, so the new size is in
		// place before "Load Data" is clicked.
		SwingUtilities.invokeAndWait(() -> size.setValue(150));
		TestDialogs.click(settings, "Load Data");
		// the load panel is hidden when the last event is read
		DataLoadPanel loadPanel = TestDialogs.find(settings, DataLoadPanel.class, panel -> true);
		// Rendering before the panel hides could miss entries that are not read yet, and then
		// circles would be absent.
		ViaTestSteps.await(() -> !loadPanel.isVisible());

		// p1 enters at A and T, p2 at B; nobody enters at C
		BufferedImage image = s.render(dir);
		// Fully opaque ARGB magenta. Where no circle is drawn, the test expects opaque black
		// (0xff000000).
		int magenta = 0xffff00ff;
		assertEquals(magenta, image.getRGB(s.screenX(0, 300), s.screenY(0, 300)), "circle at A");
		assertEquals(magenta, image.getRGB(s.screenX(3000, 300), s.screenY(3000, 300)), "circle at B");
		assertEquals(0xff000000, image.getRGB(s.screenX(5700, 3000), s.screenY(5700, 3000)), "no circle at C");
	}
}
