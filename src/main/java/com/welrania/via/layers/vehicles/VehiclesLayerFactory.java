/*
 * Builds the vehicle display layer from a network dataset and an events dataset, and reports which
 * datasets it needs. Each creation path first takes the scenario from the model's ScenarioDataset
 * and passes it, with the model, to a new VehiclesLayerImpl. The map-based path then checks both
 * datasets by key and type and assigns them. The path keyed by type name leaves them unset.
 * Whether creation is possible depends on whether the model already holds any VehiclesLayerImpl,
 * and the description and required datasets change once one exists.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for {@link VehiclesLayerImpl} instances.
 *
 */
public class VehiclesLayerFactory implements LayerFactory {

	private static final String DATASET_NETWORK = "Network";
	private static final String DATASET_EVENTS = "Events";
	
	/**
	 * Keys the caller must use in the map passed to createLayer, each paired with the dataset
	 * class expected under it; Map.of makes this map immutable, so getRequiredDataSets can hand it
	 * out directly.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Map.of(
			DATASET_NETWORK, NetworkDataset.class,
			DATASET_EVENTS, EventsDataset.class);
	
	private final ViaModelImpl model;
	private final DataManager dataManager;


	public VehiclesLayerFactory(ViaModelImpl model) {
		this.model = model;
		this.dataManager = this.model.getDataManager();
	}

	@Override
	public VehiclesLayerImpl createLayer(Map<String, Dataset> datasets) {
		// The scenario is read from the model's data manager, not from the passed map.
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		VehiclesLayerImpl layer = new VehiclesLayerImpl(this.model, agents); 

		// sanity check
		if (datasets.size() != 2) {
			// Exactly two entries are accepted, so a map holding Network, Events and any third
			// dataset is rejected here even though both required keys are present.
			throw new IllegalArgumentException("Expected 2 datasets, got " + datasets.size());
		}
		
		// check & set datasets
		Dataset ds = datasets.get(DATASET_NETWORK);
		// The instanceof test guards the cast, so a dataset of the wrong class under the Network
		// key ends in an IllegalArgumentException instead of a ClassCastException.
		if (ds instanceof NetworkDataset) {
			layer.setNetwork((NetworkDataset)ds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+NetworkDataset.class.getName()+
					", but got "+ds.getClass().getName());
		}
		ds = datasets.get(DATASET_EVENTS);
		if (ds instanceof EventsDataset) {
			layer.setEventsDataset((EventsDataset)ds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+EventsDataset.class.getName()+
					", but got "+ds.getClass().getName());
		}
		return layer;
	}

	/**
	 * Typed variant that skips the key and count checks, because the parameter types already fix
	 * both dataset classes.
	 */
	public VehiclesLayerImpl createLayer(NetworkDataset network, EventsDataset events) {
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		VehiclesLayerImpl layer = new VehiclesLayerImpl(this.model, agents);
		layer.setNetwork(network);
		layer.setEventsDataset(events);
		return layer;
	}

	@Override
	public VehiclesLayerImpl createLayer(String typeName, long writerVersion) {
		// Accepts the short name "Vehicles" or any of three fully qualified class names, and
		// ignores writerVersion; the layer it returns has no network or events dataset set, and
		// any other name yields null.
		if ("Vehicles".equals(typeName) || "com.senozon.via.layers.vehicles.VehiclesLayerImpl".equals(typeName)
			|| "com.senozon.via.layers.vehicles.VehiclesLayer".equals(typeName)
			|| "com.senozon.pvis.layers.vehicles.VehiclesLayer".equals(typeName)) {
			Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
			return new VehiclesLayerImpl(this.model, agents);
		} else {
			return null;
		}
	}

	public String getName() {
		return "Vehicles – from Events";
	}

	public String getCategoryName() {
		return "Agents";
	}

	public String getKey() {
		return "vehicles";
	}

	public String getDescription() {
		// The longer text is chosen once canCreateLayer is false, meaning a VehiclesLayerImpl is
		// already in the model.
		if (canCreateLayer()) {
			return "Displays vehicles moving around on links based on information from Events.";
		} else {
			return "Displays vehicles moving around on links based on information from Events. There can be at most one layer displaying vehicles.";
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		if (canCreateLayer()) {
			return requiredDataSets;
		} else {
			// Once a vehicles layer exists, the real requirements are replaced by a single entry
			// whose key is an explanation and whose class is null.
			Map<String, Class<? extends Dataset>> impossible = new HashMap<>(5);
			impossible.put("Such a layer already exists.", null);
			return impossible;
		}
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Returns null rather than an empty map, so callers must handle null.
		return null;
	}

	private boolean canCreateLayer() {
		// Counts every VehiclesLayerImpl in the model, including layers made by
		// VehiclesLayerFromPopulationFactory, since both factories build that same class.
		return model.getAllLayers(VehiclesLayerImpl.class).isEmpty();
	}

}
