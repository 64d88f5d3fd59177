/*
 * Builds the same VehiclesLayerImpl as the events-based factory, but feeds it a
 * MatsimPopulationDataset in place of an events dataset. createLayer takes the scenario from the
 * model's ScenarioDataset and constructs the layer. It then checks that the passed map holds
 * exactly two entries, a NetworkDataset under Network and a MatsimPopulationDataset under
 * Population, assigning each to the layer in that order. Unlike VehiclesLayerFactory, the required
 * datasets stay the same when a vehicles layer already exists. Only the description looks at the
 * model's existing VehiclesLayerImpl layers.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

/**
 * Factory for instances of {@link VehiclesLayerImpl} based on "population" information instead of "events" information.
 *
 */
public class VehiclesLayerFromPopulationFactory implements LayerFactory {

	private static final String DATASET_NETWORK = "Network";
	private static final String DATASET_POPULATION = "Population";
	
	/**
	 * Maps each key the caller must use to the dataset class expected under it; Map.of makes this
	 * map immutable.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Map.of(
			DATASET_NETWORK, NetworkDataset.class,
			DATASET_POPULATION, MatsimPopulationDataset.class);
	
	private final ViaModelImpl model;
	private final DataManager dataManager;

	public VehiclesLayerFromPopulationFactory(ViaModelImpl model) {
		this.model = model;
		this.dataManager = this.model.getDataManager();
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		// The scenario comes from the model's data manager, not from the passed map.
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		VehiclesLayerImpl layer = new VehiclesLayerImpl(model, scenario); 

		// sanity check
		if (datasets.size() != 2) {
			// A map with any entry besides Network and Population, for example an added events
			// dataset, fails this count check.
			throw new IllegalArgumentException("Expected 2 datasets, got " + datasets.size());
		}
		
		// check & set datasets
		Dataset ds = datasets.get(DATASET_NETWORK);
		if (ds instanceof NetworkDataset) {
			layer.setNetwork((NetworkDataset)ds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+NetworkDataset.class.getName()+
					", but got "+ds.getClass().getName());
		}
		ds = datasets.get(DATASET_POPULATION);
		// The instanceof test guards the cast, so a dataset of the wrong class under Population
		// raises IllegalArgumentException rather than ClassCastException.
		if (ds instanceof MatsimPopulationDataset) {
			layer.setPopulationDataset((MatsimPopulationDataset)ds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+MatsimPopulationDataset.class.getName()+
					", but got "+ds.getClass().getName());
		}
		return layer;
	}

	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Always returns null, whatever typeName or writerVersion is passed.
		return null;
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		// Returned even when a vehicles layer already exists, unlike VehiclesLayerFactory, which
		// swaps in an explanatory entry.
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Returns null rather than an empty map, so callers must handle null.
		return null;
	}

	public String getName() {
		return "Vehicles - from Population";
	}

	public String getCategoryName() {
		return "Agents";
	}

	public String getKey() {
		return "vehicles_fromPopulation";
	}

	public String getDescription() {
		// The longer text is chosen when canCreateLayer is false.
		if (canCreateLayer()) {
			return "Displays vehicles moving around on links based on information from Events.";
		} else {
			return "Displays vehicles moving around on links based on information from Events. There can be at most one layer displaying vehicles.";
		}
	}

	private boolean canCreateLayer() {
		// Counts any VehiclesLayerImpl in the model, including layers made by
		// VehiclesLayerFactory, since both factories build that class.
		return model.getAllLayers(VehiclesLayerImpl.class).isEmpty();
	}
}
