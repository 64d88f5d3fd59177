/*
 * Builds activities layers from a network dataset and an events dataset; each layer also takes the
 * scenario's agents from the model's ScenarioDataset. The map-based createLayer checks the two
 * datasets by key and by type, the typed overload skips those checks, and the name-based overload
 * serves stored type names. The description and the required datasets change once the model
 * already holds an ActivitiesLayerImpl, since only one may exist.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.HashMap;
import java.util.Map;

public class ActivitiesLayerFactory implements LayerFactory {

	/**
	 * Keys are the dataset slots a caller must fill, and createLayer looks up the same keys.
	 * Map.of makes the map immutable.
	 */
	private static final Map<String,Class<? extends Dataset>> requiredDataSets = Map.of(ActivitiesLayerFactory.DATASET_NETWORK, NetworkDataset.class, ActivitiesLayerFactory.DATASET_EVENTS, EventsDataset.class);

	private static final String DATASET_NETWORK="Network";
	private static final String DATASET_EVENTS="Events";
	private final ViaModelImpl model;

	public ActivitiesLayerFactory(ViaModelImpl model) {
		this.model = model;
	}

	@Override
	public ActivitiesLayerImpl createLayer(final Map<String,Dataset> datasets) {
		var agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		var layer = new ActivitiesLayerImpl(model, agents);

		// Exactly the network and events entries are expected, so a map with an extra key is
		// rejected here even when both required keys are present.
		if (datasets.size()!=2) {
			throw new IllegalArgumentException("Expected 2 datasets, got "+datasets.size());
		}

		Dataset ds = datasets.get(DATASET_NETWORK);
		if (ds instanceof NetworkDataset nds) {
			layer.setNetwork(nds.getNetwork());
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+NetworkDataset.class.getName()+", but got "+ds.getClass().getName());
		}

		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset eds) {
			layer.setEventsDataSet(eds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+EventsDataset.class.getName()+", but got "+ds.getClass().getName());
		}

		return layer;
	}

	public ActivitiesLayer createLayer(final NetworkDataset network, final EventsDataset events) {
		var agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		var	layer = new ActivitiesLayerImpl(model, agents);
		layer.setNetwork(network.getNetwork());
		layer.setEventsDataSet(events);
		return layer;
	}

	@Override
	public ActivitiesLayerImpl createLayer(String typeName, long writerVersion) {
		// Any of the three accepted type names yields a bare layer with only the agents set. The
		// writer version is not consulted, and any other name returns null.
		if ("Agents".equals(typeName)
				|| "com.senozon.via.layers.activities.ActivitiesLayer".equals(typeName)
				|| "com.senozon.pvis.layers.activities.ActivitiesLayer".equals(typeName)
				) {
			var agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
			return new ActivitiesLayerImpl(model, agents);
		} else {
			return null;
		}
	}

	public String getName() {
		return "Agents - from Events";
	}

	public String getCategoryName() {
		return "Agents";
	}

	public String getKey() {
		return "agents";
	}

	public String getDescription() {
		if (canCreateLayer()) {
			return "Displays the location where agents are currently performing activities. Information about activities and legs is extracted from Events.";
		} else {
			return "Displays the location where agents are currently performing activities. There can be at most one layer displaying activities.";
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		if (canCreateLayer()) {
			return requiredDataSets;
		} else {
			// Instead of the real requirements, the map carries only an explanatory key with a
			// null class.
			var impossible = new HashMap<String, Class<? extends Dataset>>(5);
			impossible.put("Such a layer already exists.", null);
			return impossible;
		}
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	private boolean canCreateLayer() {
		// only one activities layer may exist at a time
		return model.getAllLayers(ActivitiesLayerImpl.class).isEmpty();
	}

}
