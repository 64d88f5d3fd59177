/*
 * Creates network layers for the current scenario, either from a dataset map, directly from a
 * network dataset, or empty from a stored type name. The two dataset-based paths return the layer
 * at once and load the network on a background worker, so the caller may receive a layer whose
 * network is not loaded yet. The type-name path leaves loading to the caller.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class NetworkLayerFactory implements LayerFactory {

	private final ViaModelImpl model;

	/**
	 * Immutable through Map.of; its single required entry is keyed "Network", the same key
	 * createLayer looks up.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	static {
		requiredDataSets = Map.of("Network", NetworkDataset.class);
	}

	// TODO [netview] move to layer factory(?)
	private static final String DATASET_NETWORK = "Network";

	public NetworkLayerFactory(ViaModelImpl model) {
		this.model = model;
	}

	public String getName() {
		return "Network";
	}

	public String getCategoryName() {
		return "Network";
	}

	public String getKey() {
		return "network";
	}

	public String getDescription() {
		return "Displays a network.";
	}

	@Override
	public NetworkLayerImpl createLayer(Map<String, Dataset> datasets) {
		// The layer is built before the dataset checks, so a rejected call still creates one and
		// then throws.
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		final NetworkLayerImpl layer = new NetworkLayerImpl(model, scenario, "Network", false);
		
		// Exactly one dataset is accepted, and it must sit under the "Network" key as a
		// NetworkDataset; a map of two datasets, for example, throws IllegalArgumentException.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		Dataset ds = datasets.get(DATASET_NETWORK);
		if (ds instanceof NetworkDataset) {
			final NetworkDataset finalDAtaset = (NetworkDataset) ds;
			// toString gives the task a readable name, and run performs the load off the calling
			// thread.
			ViaBackgroundWorker.runInBackground(new Runnable() {
					
					@Override
					public String toString() {
						return "CreateNetworkLayer";
					}
					
					@Override
					public void run() {
						layer.loadNetwork(finalDAtaset);
					}
					
				});
		} else {
			throw new IllegalArgumentException(
					"Expected dataset of type " + NetworkDataset.class.getName() +
					", but got " + ds.getClass().getName());
		}
		return layer;
	}

	/**
	 * Skips all validation and starts the same background load.
	 */
	public NetworkLayerImpl createLayer(final NetworkDataset network) {
		final Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		final NetworkLayerImpl layer = new NetworkLayerImpl(model, scenario, "Network", false);
		ViaBackgroundWorker.runInBackground(new Runnable() {
			
			@Override
			public String toString() {
				return "CreateNetworkLayer";
			}
			
			@Override
			public void run() {
				layer.loadNetwork(network);
			}
			
		});
		return layer;
	}

	@Override
	public NetworkLayerImpl createLayer(String typeName, long writerVersion) {
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();

		// full class name for backwards compatibility
		if ("Network".equals(typeName) || "com.senozon.via.layers.network.NetworkLayerImpl".equals(typeName) || "com.senozon.pvis.layers.network.NetworkLayerImpl".equals(typeName)) {
			NetworkLayerImpl layer = new NetworkLayerImpl(model, scenario, "Network", false);
			// we do not load the network yet..
			return layer;
		} else {
			return null;
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	/**
	 * Returns null rather than an empty map when there are no optional datasets.
	 */
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

}
