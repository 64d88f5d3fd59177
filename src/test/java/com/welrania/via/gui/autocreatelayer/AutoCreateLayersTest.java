/*
 * Drives automatic layer creation through the "autocreateLayers" preference, whose value is a
 * flag, a semicolon, then comma-separated layer factory class names. Both tests set the preference
 * before the window opens and before any data is loaded. They then load data, wait for background
 * work, and check the layers the model ends up with. The second test repeats the magicLoad order:
 * events and plans are added as data sources after the network, and the events dataset is loaded
 * once more after everything else has finished.
 */
package com.welrania.via.gui.autocreatelayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoCreateLayersTest {

	/** With the network layer chosen under "Automatically Create Layers…", loading a network shows it. */
	@Test
	void loadedNetworkGetsItsLayer(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Only the network factory is chosen here, so loading the network is expected to add
		// exactly one layer.
		s.model.getPreferences().setGenericSetting("autocreateLayers",
				"true;com.welrania.via.layers.network.NetworkLayerFactory");
		ViaWindow window = TestWindow.open(s);
		try {
			TestNetwork.load(s.model, dir);
			// A count of two means the network layer has joined the layer already present
			// (Background, as the next test shows). The layer can exist before its data is read,
			// hence the worker wait before counting links.
			ViaTestSteps.await(() -> s.model.getLayers().size() == 2);
			ViaBackgroundWorker.waitUntilFinished();
			// Index 1 is the layer made automatically; the test network has two links, 12 and 23.
			assertEquals(2, ((NetworkLayerImpl) s.model.getLayers().get(1)).getNetwork().getLinksCount());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/**
	 * Events and plans given to the program after the network, as {@code Via.magicLoad} takes them:
	 * the chosen agents layer is made once the events are there, and the events, read when all else
	 * has loaded, give it its times.
	 */
	@Test
	void eventsGiveTheirLayerOnceAllIsLoaded(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Two factories are chosen: the network layer and the activities layer.
		s.model.getPreferences().setGenericSetting("autocreateLayers", "true;com.welrania.via.layers.network.NetworkLayerFactory,"
				+ "com.welrania.via.layers.activities.ActivitiesLayerFactory");
		ViaWindow window = TestWindow.open(s);
		try {
			TestNetwork.load(s.model, dir);
			// Person p1 leaves home on link 12 at 21600 s, enters link 23 at 21700 s and starts
			// work at 21800 s. 21800 s is the latest event time and is the maximum time asserted
			// below.
			Files.writeString(dir.resolve("events.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n"
					+ "<event time=\"21600.0\" type=\"actend\" person=\"p1\" link=\"12\" actType=\"home\"/>\n"
					+ "<event time=\"21600.0\" type=\"departure\" person=\"p1\" link=\"12\" legMode=\"car\"/>\n"
					+ "<event time=\"21600.0\" type=\"PersonEntersVehicle\" person=\"p1\" vehicle=\"v1\"/>\n"
					+ "<event time=\"21700.0\" type=\"left link\" person=\"p1\" link=\"12\" vehicle=\"v1\"/>\n"
					+ "<event time=\"21700.0\" type=\"entered link\" person=\"p1\" link=\"23\" vehicle=\"v1\"/>\n"
					+ "<event time=\"21800.0\" type=\"arrival\" person=\"p1\" link=\"23\" legMode=\"car\"/>\n"
					+ "<event time=\"21800.0\" type=\"actstart\" person=\"p1\" link=\"23\" actType=\"work\"/>\n"
					+ "</events>\n");
			// The plan matches the events: p1 goes by car from home to work, and it gives both
			// activities their coordinates.
			Files.writeString(dir.resolve("plans.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE population SYSTEM \"http://www.matsim.org/files/dtd/population_v6.dtd\">\n<population>\n"
					+ "<person id=\"p1\"><plan selected=\"yes\"><activity type=\"home\" x=\"500\" y=\"0\" end_time=\"06:00:00\"/>"
					+ "<leg mode=\"car\"/><activity type=\"work\" x=\"1000\" y=\"500\"/></plan></person>\n</population>\n");

			// as magicLoad does
			for (String name : new String[] { "events.xml", "plans.xml" }) {
				// The dataset type is picked from the file name, as for a file handed to the
				// program.
				Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(s.model, dir.resolve(name).toString());
				s.model.addDataSource(ds, true);
				ds.load();
			}
			ViaBackgroundWorker.waitUntilFinished();
			((EventsDataset) s.model.getDataManager().getDataSet(EventsDataset.class)).load();
			ViaBackgroundWorker.waitUntilFinished();

			List<String> layers = new ArrayList<>();
			for (Layer layer : s.model.getLayers()) {
				layers.add(layer.getName());
			}
			// The order is Background, then the layer from the already loaded network, then the
			// one made once the events arrived.
			assertEquals(List.of("Background", "Network", "Agents"), layers);
			// 21800 is the time of the last event, both for the layer and for the time model that
			// spans it.
			assertEquals(21800, s.model.getLayers().get(2).getMaxTime());
			assertEquals(21800, s.model.timeModel().getCurrentMaxTime());
		} finally {
			TestWindow.dispose(window);
		}
	}
}
