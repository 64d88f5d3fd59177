/*
 * Builds households layers for a model, either from a supplied dataset map or from a saved type
 * name. Both paths fetch the current scenario from the model's data manager and pass it with the
 * model to a new HouseholdsLayer. The map path also requires exactly one entry, keyed
 * "Households", holding a HouseholdsDataset.
 */
package com.welrania.via.layers.households;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.households.HouseholdsDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class HouseholdsLayerFactory implements LayerFactory {

	/**
	 * Unmodifiable map of the one dataset callers must supply; referencing the constant declared
	 * below compiles because a static final String is a compile-time constant.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Map.of(
			HouseholdsLayerFactory.DATASET_HOUSEHOLDS, HouseholdsDataset.class);
	private static final String DATASET_HOUSEHOLDS = "Households";

	private final ViaModelImpl model;

	public HouseholdsLayerFactory(ViaModelImpl model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		HouseholdsLayer layer = new HouseholdsLayer(model, scenario);
		// A map with two entries throws here even if one is the households dataset.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		Dataset ds = datasets.get(HouseholdsLayerFactory.DATASET_HOUSEHOLDS);
		if (ds instanceof HouseholdsDataset) {
			layer.setHouseholdsDataset((HouseholdsDataset) ds);
			return layer;
		}
		// Reached when the key is absent, so ds is null, or maps to another dataset type.
		throw new IllegalArgumentException(
				"Expected dataset of type Households, but got " + (ds == null ? "null" : ds.getClass().getName()));
	}

	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		if (HouseholdsLayer.LAYER_TYPE_NAME.equals(typeName)) {
			Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
			return new HouseholdsLayer(model, scenario);
		}
		// null means this factory does not handle the type name; writerVersion is ignored.
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	@Override
	public String getName() {
		return HouseholdsLayer.LAYER_TYPE_NAME;
	}

	@Override
	public String getCategoryName() {
		return "Agents";
	}

	@Override
	public String getKey() {
		return "households";
	}

	@Override
	public String getDescription() {
		return "Provides household attributes to agents.";
	}
}
