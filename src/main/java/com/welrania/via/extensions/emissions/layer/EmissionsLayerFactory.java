/*
 * Builds emissions layers, either from a network dataset and an events dataset, or without data
 * for restoring a saved layer by type name and version. The first path creates the layer with the
 * network and then hands it the events, which registers the collecting handlers. The second path
 * passes no network dataset.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class EmissionsLayerFactory implements LayerFactory {

	/**
	 * Keys are the same strings as DATASET_NETWORK and DATASET_EVENTS, which createLayer looks up;
	 * Map.of gives an immutable map.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets =
            Map.of("Network", NetworkDataset.class,
                    "Events", EventsDataset.class);
	private static final String DATASET_NETWORK = "Network";
	private static final String DATASET_EVENTS = "Events";

	private final ViaModel model;

	public EmissionsLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public EmissionsLayer createLayer(Map<String, Dataset> datasets) {
		// Exactly two datasets are accepted, and only the two known keys are read.
		if (datasets.size() != 2) {
			throw new IllegalArgumentException("Expected 2 datasets, got "+datasets.size());
		}

		Dataset ds = datasets.get(DATASET_NETWORK);
		final NetworkDataset network;
		if (ds instanceof NetworkDataset) {
			network = (NetworkDataset) ds;
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+NetworkDataset.class.getName()+", but got "+ds.getClass().getName());
		}

		// The layer exists before the events type is checked; setEventsDataset registers its
		// handlers on the dataset.
		final EmissionsLayer layer = new EmissionsLayer(model, network);

		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset) {
			layer.setEventsDataset((EventsDataset) ds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+EventsDataset.class.getName()+", but got "+ds.getClass().getName());
		}

		return layer;
	}

	@Override
	public AbstractLayer createLayer(String typeName, long version) {
		if (version == 2L && EmissionsLayer.LAYER_TYPE_NAME.equals(typeName)) {
			return new EmissionsLayer(model, null);
		}
		if (version == 1L && EmissionsLayer.LAYER_TYPE_NAME.equals(typeName)) {
			return new EmissionsLayer(model, null);
		}
		if (version == 1L && "com.senozon.via.extensions.emissions.layer.EmissionsLayer".equals(typeName)) {
			return new EmissionsLayer(model, null);
		}
		return null;
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	/**
	 * No optional datasets; callers get null rather than an empty map.
	 */
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	public String getName() {
		return EmissionsLayer.LAYER_TYPE_NAME;
	}

	public String getCategoryName() {
		return "Emissions";
	}

	public String getKey() {
		return "emisisons";
	}

	public String getDescription() {
		return "Provides aggregated emissison values based on the MATSim emissions extension.";
	}
}
