package com.welrania.via.extensions.roadpricing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaPainterImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.roadpricing.data.RoadPricingDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The road pricing plug-in started as {@code Via.loadPlugins} starts it: a road pricing file is
 * recognised by the registered creator, and the layer from the registered factory draws the tolled
 * link in yellow over the network.
 */
class RoadPricingPluginTest {

	/**
	 * Opaque yellow, as hasColourNear forces the alpha byte to 0xff before comparing.
	 */
	private static final int YELLOW = 0xffffff00;

	@Test
	void tolledLinkIsDrawnInYellow(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new RoadPricingPlugin().getExtensions()) {
			e.init(s.model);
		}
		// link "a" runs east along y=0 and is tolled; link "b" runs north along x=1000
		Path network = dir.resolve("network.xml");
		Files.writeString(network, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ "<node id=\"1\" x=\"0\" y=\"0\"/>\n<node id=\"2\" x=\"1000\" y=\"0\"/>\n<node id=\"3\" x=\"1000\" y=\"1000\"/>\n</nodes>\n"
				+ "<links capperiod=\"01:00:00\">\n"
				+ "<link id=\"a\" from=\"1\" to=\"2\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"b\" from=\"2\" to=\"3\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "</links>\n</network>\n");
		// the DOCTYPE names the DTD as real files do; the parser reads the program's local copy
		Path toll = dir.resolve("toll.xml");
		Files.writeString(toll, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE roadpricing SYSTEM \"http://www.matsim.org/files/dtd/roadpricing_v1.dtd\">\n"
				+ "<roadpricing type=\"link\" name=\"city toll\">\n<links>\n<link id=\"a\"/>\n</links>\n"
				+ "<cost start_time=\"06:00\" end_time=\"10:00\" amount=\"2.00\"/>\n</roadpricing>\n");

		NetworkDataset networkDs = (NetworkDataset) load(s, network, NetworkDataset.class);
		RoadPricingDataset tollDs = (RoadPricingDataset) load(s, toll, RoadPricingDataset.class);
		s.model.addLayer(createLayer(s, "network", Map.of("Network", networkDs)));
		ViaBackgroundWorker.waitUntilFinished();
		s.model.addLayer(createLayer(s, "road pricing", Map.of("Road Pricing", tollDs)));

		ViaPainterImpl p = s.view.getPainter();
		ViaTestSteps.stopAnimation(p);
		// The box holds both links with a margin, so (500, 0), (1000, 500) and the 8-pixel squares
		// around them stay on screen.
		s.model.getView().zoomTo(-200f, -700f, 1200f, 1200f);
		p.g.beginDraw();
		p.draw(s.view);
		p.g.endDraw();
		// Copies the drawn frame into p.pixels, which hasColourNear reads.
		p.loadPixels();

		// (500, 0) is the middle of link "a", (1000, 500) the middle of link "b".
		assertTrue(hasColourNear(s, p, 500, 0, YELLOW), "the tolled link is drawn in yellow");
		assertFalse(hasColourNear(s, p, 1000, 500, YELLOW), "the untolled link is not");
	}

	/** Creates the data set as the program does for a file, and loads it. */
	private static Dataset load(ViaTestSetup s, Path file, Class<? extends Dataset> type) throws InterruptedException {
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(s.model, file.toString());
		assertNotNull(ds, "a registered creator accepts " + file.getFileName());
		s.model.addDataSource(ds, true);
		ds.load();
		ViaBackgroundWorker.waitUntilFinished();
		// ds is what the creator returned; what is checked and returned is the data set the data
		// manager holds for the type after loading.
		Dataset loaded = s.model.getDataManager().getDataSet(type);
		assertNotNull(loaded, file.getFileName() + " loads as " + type.getSimpleName());
		return loaded;
	}

	private static AbstractLayer createLayer(ViaTestSetup s, String key, Map<String, Dataset> datasets) {
		for (LayerFactory factory : s.model.registry().findAll(LayerFactory.class)) {
			if (key.equals(factory.getKey())) {
				return factory.createLayer(datasets);
			}
		}
		// Fails the test when no registered factory has the key.
		throw new AssertionError("no layer factory " + key);
	}

	/** Whether the colour appears within 8 pixels of the model point on screen. */
	private static boolean hasColourNear(ViaTestSetup s, ViaPainterImpl p, double x, double y, int colour) {
		int cx = (int) Math.round(s.model.getView().modelToScreenX(x, y));
		int cy = (int) Math.round(s.model.getView().modelToScreenY(x, y));
		for (int py = cy - 8; py <= cy + 8; py++) {
			for (int px = cx - 8; px <= cx + 8; px++) {
				// ORing in the alpha byte compares RGB only. There is no bounds check, so the
				// point must lie at least 8 pixels inside the frame.
				if ((p.pixels[py * p.width + px] | 0xff000000) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
