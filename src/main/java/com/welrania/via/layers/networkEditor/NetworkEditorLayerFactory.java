/*
 * Builds network editor layers against the scenario held by the data manager. When a network
 * dataset is given, its loading is queued on the background worker, so the new layer is returned
 * before the network has been loaded into it. Restoring by type name creates a layer without
 * loading anything. The required-dataset map declares a single "Network" entry, the same key
 * createLayer reads.
 */
package com.welrania.via.layers.networkEditor;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class NetworkEditorLayerFactory 
	implements LayerFactory
{
	private final ViaModelImpl model;
	/**
	 * Immutable map built once; every getRequiredDataSets call returns this same instance.
	 */
	static final private Map<String, Class<? extends Dataset>> requiredDataSets = Map.of("Network", NetworkDataset.class);
	static final private String DATASET_NETWORK = "Network";
	
	public NetworkEditorLayerFactory( ViaModelImpl model ){
		this.model = model;
	}

	public String getName(){
		return "Network Editor 2015";
	}

	public String getCategoryName() {
		return "Editors";
	}

	public String getKey() {
		return "networkEditor";
	}

	public String getDescription(){
		return "Displays a network and allows editing.";
	}

	@Override
	public NetworkEditorLayer createLayer(Map<String, Dataset> datasets) {
		Scenario scenario = model.getDataManager().getDataSet( ScenarioDataset.class ).getScenario();
		NetworkEditorLayer layer = new NetworkEditorLayer( model,  scenario );
		// The layer has already been built when this check runs, so a wrong count throws and the
		// layer is discarded. To reach the loading branch, the single entry must be a
		// NetworkDataset stored under the "Network" key.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		Dataset ds = datasets.get(DATASET_NETWORK);
		if (ds instanceof NetworkDataset) {
			// Loading runs off the calling thread, and toString gives the queued task a fixed
			// label.
			ViaBackgroundWorker.runInBackground(new Runnable() {
				@Override
				public String toString() {
					return "CreateNetworkLayer";
				}

				@Override
				public void run() {
					layer.loadNetwork(((NetworkDataset) ds));
				}
			});
		} else {
			throw new IllegalArgumentException("Expected dataset of type " + NetworkDataset.class.getName() + ", but got " + ds.getClass().getName());
		}
		return layer;
	}
	
	/**
	 * Skips the dataset map and its checks and queues the load of the given network directly.
	 */
	public NetworkEditorLayer createLayer( NetworkDataset network ) {
		Scenario scenario = model.getDataManager().getDataSet( ScenarioDataset.class ).getScenario();
		NetworkEditorLayer layer = new NetworkEditorLayer( model,  scenario );
		ViaBackgroundWorker.runInBackground(new Runnable() {
			@Override
			public String toString() {
				return "CreateNetworkLayer";
			}

			@Override
			public void run() {
				layer.loadNetwork( network );
			}
		});
		
		return layer;		
	}
	
	@Override
	public NetworkEditorLayer createLayer(String typeName, long writerVersion) {
		// Either of two type names is accepted and writerVersion is ignored; any other name yields
		// null.
		if( "com.senozon.via.layers.networkEditor.NetworkEditorLayer".equals(typeName)
		     || NetworkEditorLayer.LAYER_TYPE_NAME.equals(typeName) ){
			Scenario scenario = model.getDataManager().getDataSet( ScenarioDataset.class ).getScenario();
			return new NetworkEditorLayer( model, scenario );
		} else{
			return null;
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}
}
