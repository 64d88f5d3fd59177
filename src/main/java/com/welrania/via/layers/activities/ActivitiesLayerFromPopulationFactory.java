/*
 * Builds activities layers from a population dataset, optionally with facilities, and gives each
 * layer the scenario's agents from the model's ScenarioDataset. The map-based createLayer checks
 * the population entry by key and type, and attaches facilities only when the Facilities entry has
 * the right type. The name-based overload never creates a layer. As in the events-based factory,
 * the requirements and description change once the model holds an ActivitiesLayerImpl.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.LayerFactory;

import java.util.HashMap;
import java.util.Map;

public class ActivitiesLayerFromPopulationFactory implements LayerFactory {

	private static final Map<String,Class<? extends Dataset>> requiredDataSets = Map.of(ActivitiesLayerFromPopulationFactory.DATASET_POPULATION, MatsimPopulationDataset.class);
	/**
	 * Facilities can be supplied but are not needed. Both maps share their keys with the lookups
	 * in createLayer.
	 */
	private static final Map<String,Class<? extends Dataset>> optionalDataSets = Map.of(ActivitiesLayerFromPopulationFactory.DATASET_FACILITY, FacilitiesDataset.class);

	private static final String DATASET_POPULATION="Population";
	private static final String DATASET_FACILITY="Facilities";
	private final ViaModelImpl model;

	public ActivitiesLayerFromPopulationFactory(ViaModelImpl model) {
		this.model = model;
	}

	@Override
	public ActivitiesLayerImpl createLayer(final Map<String,Dataset> datasets) {
		var agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		var layer = new ActivitiesLayerImpl(model, agents);

		// One entry means population only, and two mean population plus facilities. For example,
		// population and facilities give size 2 and pass, while an empty map fails.
		if (datasets.size()<1 || datasets.size()>2) {
			throw new IllegalArgumentException("Expected 1 or 2 datasets, got "+datasets.size());
		}

		Dataset ds = datasets.get(DATASET_POPULATION);
		if (ds instanceof MatsimPopulationDataset pds) {
			layer.setPopulationDataSet(pds);
		} else {
			throw new IllegalArgumentException("Expected dataset of type "+MatsimPopulationDataset.class.getName()+", but got "+ds.getClass().getName());
		}

		// A missing or mistyped Facilities entry is ignored without an error, leaving the layer
		// without facilities.
		ds = datasets.get(DATASET_FACILITY);
		if (ds instanceof FacilitiesDataset eds) {
			layer.setFacilitiesDataSet(eds);
		}

		return layer;
	}

	public ActivitiesLayer createLayer(final MatsimPopulationDataset population) {
		var agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		var	layer = new ActivitiesLayerImpl(model, agents);
		layer.setPopulationDataSet(population);
		return layer;
	}

	@Override
	public ActivitiesLayerImpl createLayer(String typeName, long writerVersion) {
		// Always null, so this factory never rebuilds a layer from a stored type name.
		return null;
	}

	public String getName() {
		return "Agents - from Population file";
	}

	public String getCategoryName() {
		return "Agents";
	}

	public String getKey() {
		return "activities_fromPopulation";
	}

	public String getDescription() {
		if (canCreateLayer()) {
			return "Displays the location where agents are currently performing activities. Information about activities and legs is extracted from Population.";
		} else {
			return "Displays the location where agents are currently performing activities. There can be at most one layer displaying activities.";
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		if (canCreateLayer()) {
			return requiredDataSets;
		} else {
			var impossible = new HashMap<String, Class<? extends Dataset>>(5);
			impossible.put("Such a layer already exists.", null);
			return impossible;
		}
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		if (canCreateLayer()) {
			return optionalDataSets;
		} else {
			// Once a layer exists, no optional datasets are offered, in line with the blocked
			// required map.
			return null;
		}
	}

	private boolean canCreateLayer() {
		// only one activities layer may exist at a time
		return model.getAllLayers(ActivitiesLayerImpl.class).isEmpty();
	}

}
