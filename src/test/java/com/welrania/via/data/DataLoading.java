package com.welrania.via.data;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Loads files into a test model as {@code Via.magicLoad} does, and finds registered layer
 * factories, for the job tests.
 */
public final class DataLoading {

	/**
	 * Static helpers only; never instantiated.
	 */
	private DataLoading() {
	}

	/**
	 * Writes the text to the file, lets the registered creators pick it up, adds the data set to
	 * the model and loads it; waits until the placeholder is replaced by the loaded data set.
	 *
	 * @return the loaded data set, of the given class
	 */
	public static <T extends Dataset> T load(ViaModelImpl model, Path file, String text, Class<T> klass)
			throws IOException, InterruptedException {
		Files.writeString(file, text);
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, file.toString());
		// Fails with the file name, rather than a null pointer later.
		if (ds == null) {
			throw new AssertionError("no registered creator accepts " + file);
		}
		model.addDataSource(ds, true);
		ds.load();
		ViaBackgroundWorker.waitUntilFinished();
		// The model's data sources are searched rather than returning ds, because ds may be the
		// placeholder that loading replaces.
		for (Dataset d : model.getDataSources()) {
			if (klass.isInstance(d)) {
				return klass.cast(d);
			}
		}
		// Also reached when the file was loaded as a data set of another class.
		throw new AssertionError(file + " was not loaded as " + klass.getSimpleName());
	}

	/**
	 * @return the registered layer factory with the given key
	 */
	public static LayerFactory layerFactory(ViaModelImpl model, String key) {
		for (LayerFactory f : model.registry().findAll(LayerFactory.class)) {
			if (f.getKey().equals(key)) {
				return f;
			}
		}
		// Reached when no registered factory has the key; an empty registry fails the same way.
		throw new AssertionError("no layer factory " + key);
	}

	/**
	 * Loads a network file with the given node and link elements and shows it in a layer made by
	 * the registered network layer factory.
	 */
	public static NetworkLayerImpl networkLayer(ViaModelImpl model, Path file, String nodesAndLinks)
			throws IOException, InterruptedException {
		NetworkDataset network = load(model, file, network(nodesAndLinks), NetworkDataset.class);
		// The factory takes its data sets by role name; "Network" is the network it shows.
		NetworkLayerImpl layer = (NetworkLayerImpl) layerFactory(model, "network").createLayer(Map.of("Network", network));
		model.addLayer(layer);
		// Adding the layer starts background work, which is waited for before the layer is
		// returned.
		ViaBackgroundWorker.waitUntilFinished();
		return layer;
	}

	/**
	 * @return a network file (network_v2) with the given node and link elements
	 */
	public static String network(String nodesAndLinks) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE network SYSTEM \"http://www.matsim.org/files/dtd/network_v2.dtd\">\n"
				+ "<network>\n" + nodesAndLinks + "</network>\n";
	}

	/** Loads a network of links a (node 1 at (0,0) to 2 at (1000,0)) and b (2 to 3 at (2000,0)). */
	public static NetworkDataset straightLinksAB(ViaModelImpl model, Path dir) throws Exception {
		return load(model, dir.resolve("network.xml"), network("""
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="3" x="2000" y="0"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
					<link id="b" from="2" to="3" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
				</links>
				"""), NetworkDataset.class);
	}

	/**
	 * Events in which p1 leaves home on link a at start, drives v1 along a and b (100 s each) and
	 * starts work on b, followed by the later events.
	 */
	public static String carToWork(int start, String laterEvents) {
		// The numbered arguments are reused on several lines. For example, start 3600 puts leaving
		// a at 3700 and arriving on b at 3800.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n" + """
				<event time="%1$d.0" type="actend" person="p1" link="a" actType="home"/>
				<event time="%1$d.0" type="departure" person="p1" link="a" legMode="car"/>
				<event time="%1$d.0" type="PersonEntersVehicle" person="p1" vehicle="v1"/>
				<event time="%1$d.0" type="vehicle enters traffic" person="p1" link="a" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="%2$d.0" type="left link" link="a" vehicle="v1"/>
				<event time="%2$d.0" type="entered link" link="b" vehicle="v1"/>
				<event time="%3$d.0" type="vehicle leaves traffic" person="p1" link="b" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="%3$d.0" type="PersonLeavesVehicle" person="p1" vehicle="v1"/>
				<event time="%3$d.0" type="arrival" person="p1" link="b" legMode="car"/>
				<event time="%3$d.0" type="actstart" person="p1" link="b" actType="work"/>
				""".formatted(start, start + 100, start + 200) + laterEvents + "</events>\n";
	}
}
