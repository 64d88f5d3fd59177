/*
 * Builds VehAtStopLayer instances bound to the scenario of the model's ScenarioDataset in three
 * ways. The first takes a dataset map that must hold exactly a network and an events dataset under
 * fixed keys. The second takes the two typed datasets directly. The third creates an empty layer
 * by type name when a saved layer is restored, for the layer's data reader to fill. The remaining
 * methods supply the name, category, key, description and dataset requirements shown to the layer
 * framework.
 */
package com.welrania.via.extensions.transit.layers.ptvehatstop;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VehAtStopLayerFactory implements LayerFactory {

	/**
	 * Built once and wrapped unmodifiable; getRequiredDataSets returns this same map to every
	 * caller.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	
	private static final String DATASET_NETWORK = "Network";
	private static final String DATASET_EVENTS = "Events";
	
	static {
		Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(5);
		required.put(DATASET_NETWORK, NetworkDataset.class);
		required.put(DATASET_EVENTS, EventsDataset.class);
		requiredDataSets = Collections.unmodifiableMap(required);
	}
	
	private final ViaModel model;
	
	public VehAtStopLayerFactory(final ViaModel model) {
		this.model = model;
	}

	@Override
	public VehAtStopLayer createLayer(Map<String, Dataset> datasets) {
		
		// The scenario is looked up and the layer constructed before the datasets are validated.
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();		
		VehAtStopLayer layer = new VehAtStopLayer(this.model, agents);
		
		// Exactly two entries are required. A present entry of the wrong type is rejected with its
		// actual class name.
		if (datasets.size() != 2) {
			throw new IllegalArgumentException("Expected 2 datasets, got " + datasets.size());
		}
		
		Dataset ds = datasets.get(DATASET_NETWORK);
		if (ds instanceof NetworkDataset) {
			layer.setNetwork(((NetworkDataset) ds).getNetwork());
		} else {
			throw new IllegalArgumentException("Expected dataset of type " + NetworkDataset.class.getName() + ", but got " + ds.getClass().getName());			
		}
		
		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset) {
			layer.setEventsDataSet(((EventsDataset) ds));
		} else {
			throw new IllegalArgumentException("Expected dataset of type " + EventsDataset.class.getName() + ", but got " + ds.getClass().getName());			
		}
				
		return layer;
	}
	
	/**
	 * Skips the size and type checks of the map-based variant; the caller supplies both typed
	 * datasets.
	 */
	public VehAtStopLayer createLayer(final NetworkDataset network, final EventsDataset events) {		
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();		
		VehAtStopLayer layer = new VehAtStopLayer(this.model, agents);
		layer.setNetwork(network.getNetwork());
		layer.setEventsDataSet(events);
		return layer;
	}

	@Override
	public VehAtStopLayer createLayer(String typeName, long writerVersion) {
		// the last two cases accept legacy class names
		if (VehAtStopLayer.LAYER_TYPE_NAME.equals(typeName) 
				|| "com.senozon.via.extensions.transit.layers.ptvehatstop.VehAtStopLayer".equals(typeName)
				|| "com.senozon.pvis.extensions.transit.layers.ptvehatstop.VehAtStopLayer".equals(typeName)) {
			Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();		
			return new VehAtStopLayer(this.model, agents);
		}
		return null;
	}
	
	@Override
	public String getName() {
		return "Transit Vehicles At Stop Locations";
	}

	@Override
	public String getCategoryName() {
		return "Transit"; 
	}

	@Override
	public String getKey() {
		return "transit vehicles";
	}

	@Override
	public String getDescription() {
		return "Analyses the time during which transit vehicles are at stop facilities and visualizes the vehicles at the stops.";
	}
	
	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// null: the layer takes no optional datasets.
		return null;
	}
	
	
}
