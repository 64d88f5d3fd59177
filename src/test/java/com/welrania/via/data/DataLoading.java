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
		if (ds == null) {
			throw new AssertionError("no registered creator accepts " + file);
		}
		model.addDataSource(ds, true);
		ds.load();
		ViaBackgroundWorker.waitUntilFinished();
		for (Dataset d : model.getDataSources()) {
			if (klass.isInstance(d)) {
				return klass.cast(d);
			}
		}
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
		throw new AssertionError("no layer factory " + key);
	}

	/**
	 * Loads a network file with the given node and link elements and shows it in a layer made by
	 * the registered network layer factory.
	 */
	public static NetworkLayerImpl networkLayer(ViaModelImpl model, Path file, String nodesAndLinks)
			throws IOException, InterruptedException {
		NetworkDataset network = load(model, file, network(nodesAndLinks), NetworkDataset.class);
		NetworkLayerImpl layer = (NetworkLayerImpl) layerFactory(model, "network").createLayer(Map.of("Network", network));
		model.addLayer(layer);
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
}
