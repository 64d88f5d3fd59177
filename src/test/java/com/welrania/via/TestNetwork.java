package com.welrania.via;

import com.welrania.via.data.DataLoading;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A small network for the tests of the program: nodes 1 (0,0), 2 (1000,0) and 3 (1000,1000), links
 * 12 and 23. It is loaded as a user adds it: the registered data set creator that accepts the file
 * makes the data set, and the network layer comes from the registered layer factory.
 */
public final class TestNetwork {

	/**
	 * Links are 1000 long with free speed 10, i.e. 100 s each, the step used by trips.
	 */
	public static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
			+ "<node id=\"1\" x=\"0\" y=\"0\"/>\n<node id=\"2\" x=\"1000\" y=\"0\"/>\n<node id=\"3\" x=\"1000\" y=\"1000\"/>\n"
			+ "</nodes>\n<links capperiod=\"01:00:00\">\n"
			+ "<link id=\"12\" from=\"1\" to=\"2\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
			+ "<link id=\"23\" from=\"2\" to=\"3\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
			+ "</links>\n</network>\n";

	private TestNetwork() {
	}

	/** Writes the network into dir and adds it to the model as the program adds a data file. */
	public static NetworkDataset load(ViaModelImpl model, Path dir) throws IOException, InterruptedException {
		Path file = dir.resolve("network.xml");
		Files.writeString(file, XML);
		// The data set comes from whichever registered creator accepts the file.
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, file.toString());
		model.addDataSource(ds, true);
		ds.load();
		// load runs in the background, so the data is there only after the worker has finished.
		ViaBackgroundWorker.waitUntilFinished();
		return (NetworkDataset) model.getDataManager().getDataSet(NetworkDataset.class);
	}

	/** Creates the network layer as the layers control does and waits until its data is loaded. */
	public static AbstractLayer addLayer(ViaModelImpl model, NetworkDataset network) throws InterruptedException {
		// The factory is chosen by its key "network"; the map key "Network" names the data set the
		// layer reads.
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			if ("network".equals(factory.getKey())) {
				AbstractLayer layer = factory.createLayer(Map.of("Network", (Dataset) network));
				model.addLayer(layer);
				// The new layer loads its data in the background; wait so callers see it loaded.
				ViaBackgroundWorker.waitUntilFinished();
				return layer;
			}
		}
		throw new AssertionError("no network layer factory registered");
	}

	/**
	 * Writes events in which vehicle vN (driven by person pvN) enters traffic on link 12 at the N-th
	 * start time, enters link 23 100 s later and leaves traffic after 100 s more, and adds them to
	 * the model as the program adds a data file; the layers read them on the events' next load.
	 */
	public static EventsDataset trips(ViaModelImpl model, Path dir, double... starts) throws IOException, InterruptedException {
		StringBuilder trips = new StringBuilder();
		// Vehicles are counted from v1: starts[0] gives v1 driven by pv1.
		for (int i = 0; i < starts.length; i++) {
			String v = "v" + (i + 1);
			// A start of 0 gives events at 0.0, 100.0, 100.0 and 200.0, written as Java prints a
			// double.
			double t = starts[i];
			// Each vehicle's four events are written together, so with overlapping starts the
			// times in the file are not sorted.
			trips.append("<event time=\"" + t + "\" type=\"vehicle enters traffic\" person=\"p" + v + "\" link=\"12\" vehicle=\"" + v
					+ "\" networkMode=\"car\" relativePosition=\"1.0\"/>\n"
					+ "<event time=\"" + (t + 100) + "\" type=\"left link\" link=\"12\" vehicle=\"" + v + "\"/>\n"
					+ "<event time=\"" + (t + 100) + "\" type=\"entered link\" link=\"23\" vehicle=\"" + v + "\"/>\n"
					+ "<event time=\"" + (t + 200) + "\" type=\"vehicle leaves traffic\" person=\"p" + v + "\" link=\"23\" vehicle=\"" + v
					+ "\" networkMode=\"car\" relativePosition=\"1.0\"/>\n");
		}
		return DataLoading.load(model, dir.resolve("events.xml"),
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n" + trips + "</events>\n", EventsDataset.class);
	}
}
