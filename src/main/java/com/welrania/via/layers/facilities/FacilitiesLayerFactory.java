/*
 * Builds facilities layers either from datasets chosen by the user or, by type name, as layers
 * without data. In the dataset path the layer is created for the model's current scenario and the
 * dataset count is checked. The facilities dataset is then loaded on a background worker and an
 * optional network dataset is attached directly, so the layer is returned before loading finishes.
 * The required and optional dataset maps use the same keys that createLayer looks up.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

/**
 * Creates layers that display the location of facilities.
 * <br><br>
 * Requires a facilities dataset; a network dataset is optional.
 */
public class FacilitiesLayerFactory implements LayerFactory {
	/**
	 * Map.of builds immutable maps, and the getters return these same instances. The key constants
	 * are referenced by class name because they are declared further down; as compile-time
	 * constants their values are inlined.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Map.of(
			FacilitiesLayerFactory.DATASET_FACILITIES,
			FacilitiesDataset.class
	);

	// @formatter:off
	private static final Map<String, Class<? extends Dataset>> optionalDataSets = Map.of(
			FacilitiesLayerFactory.DATASET_NETWORK,
			NetworkDataset.class


	);
	// @formatter:on

	private final ViaModel model;

	private static final String DATASET_FACILITIES = "Facilities";
	private static final String DATASET_NETWORK = "Network";

	public FacilitiesLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public FacilitiesLayerImpl createLayer(final Map<String, Dataset> datasets) {
		Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
		final FacilitiesLayerImpl layer = new FacilitiesLayerImpl(model, scenario);

		// Accepts one or two entries, as in the facilities dataset alone or together with the
		// network dataset.
		if (datasets.size() < 1 || datasets.size() > 2) {
			throw new IllegalArgumentException("Expected 1 to 2 dataset, got " + datasets.size());
		}

		Dataset ds = datasets.get(DATASET_FACILITIES);

		if (ds instanceof FacilitiesDataset) {
			final FacilitiesDataset fds = (FacilitiesDataset) ds;
			// Loading runs off the calling thread, and toString gives the task the readable name
			// CreateFacilitiesLayer.
			ViaBackgroundWorker.runInBackground(new Runnable() {

				@Override
				public String toString() {
					return "CreateFacilitiesLayer";
				}

				@Override
				public void run() {
					layer.loadFacilities(fds);
				}
			});
		} else {
			throw new IllegalArgumentException("Expected dataset of type " + FacilitiesDataset.class.getName() + ", but got " + ds.getClass().getName());
		}

		Dataset networkDS = datasets.get(DATASET_NETWORK);
		if (networkDS != null) {
			if (!(networkDS instanceof NetworkDataset)) {
				throw new IllegalArgumentException("Expected dataset of type " + NetworkDataset.class.getName() + ", but got " + networkDS.getClass().getName());
			}
			layer.setNetworkDataSet((NetworkDataset) networkDS);
		}

		return layer;
	}

	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Matches the short type name "Facilities" or one fully qualified class name accepted as
		// an alias; any other name returns null.
		if (DATASET_FACILITIES.equals(typeName) || "com.senozon.via.layers.facilities.FacilitiesLayer".equals(typeName)) {
			Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
			return new FacilitiesLayerImpl(model, scenario);
		} else {
			return null;
		}
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return optionalDataSets;
	}

	/**
	 * The name and the category are both the "Facilities" string that also serves as the
	 * facilities dataset key.
	 */
	public String getName() {
		return DATASET_FACILITIES;
	}

	public String getCategoryName() {
		return DATASET_FACILITIES;
	}

	public String getKey() {
		return "facilities";
	}

	public String getDescription() {
		return "Displays the location of facilities";
	}

}
