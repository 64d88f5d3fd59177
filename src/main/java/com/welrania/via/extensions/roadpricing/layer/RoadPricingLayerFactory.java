package com.welrania.via.extensions.roadpricing.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.roadpricing.data.RoadPricingDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A factory to create {@link RoadPricingLayer}s
 *
 */
public class RoadPricingLayerFactory implements LayerFactory {
	private final ViaModel model;

	public RoadPricingLayerFactory(final ViaModel model) {
		this.model = model;
	}

	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	private static final String DATASET_ROADPRICING = "Road Pricing";
	static {
		// Built once and made unmodifiable, because the same map is handed to every caller.
		Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(5);
		required.put(DATASET_ROADPRICING, RoadPricingDataset.class);
		requiredDataSets = Collections.unmodifiableMap(required);
	}

	/**
	 * Create a road pricing layer. Throws an exception if the list of datasets does
	 * not contain a Road Pricing scheme data set.
	 * 
	 * @param datasets
	 * @see com.welrania.via.layers.LayerFactory#createLayer(java.util.Map)
	 */
	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		// The layer is built before validation, so a rejected call discards it.
		RoadPricingLayer layer = new RoadPricingLayer(this.model, DATASET_ROADPRICING);
		// Exactly one dataset is accepted, the road pricing one; an empty or larger map is
		// rejected before any lookup.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		// Lookup uses the same key the factory publishes in its required datasets, so the UI must
		// pass the dataset under that name.
		Dataset ds = datasets.get(DATASET_ROADPRICING);
		// A missing key yields null and fails this check; the error message would then itself
		// throw NullPointerException on ds.getClass().
		if (ds instanceof RoadPricingDataset) {
			layer.loadRoadPricingScheme((RoadPricingDataset) ds);
		} else {
			throw new IllegalArgumentException(
					"Expected dataset of type " + RoadPricingDataset.class.getName() + ", but got " + ds.getClass().getName());
		}
		return layer;
	}

	/**
	 * @see com.welrania.via.layers.LayerFactory#createLayer(java.lang.String, long)
	 */
	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Layers are never restored from a saved type name; null signals no layer.
		return null;
	}

	/**
	 * @return A map of the selectable data sets with a short name for the data set
	 *         types as keys and the associated {@link Dataset} classes as values
	 */
	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	/**
	 * @return A map of additional optional data sets with their class names (not
	 *         short names) as keys and their dataset classes as values
	 */
	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Null rather than an empty map signals there are no optional datasets.
		return null;
	}

	/**
	 * @return The name of the layer for display in UI elements
	 */
	@Override
	public String getName() {
		return DATASET_ROADPRICING;
	}

	@Override
	public String getCategoryName() {
		return "Road Pricing";
	}

	/**
	 * @return The configuration key component of the layer
	 */
	@Override
	public String getKey() {
		// Used in configuration keys, so changing it loses stored settings for this layer.
		return "road pricing";
	}

	/**
	 * @return A description of the layer
	 */
	@Override
	public String getDescription() {
		return "Displays the tolled links based on a road pricing scheme.";
	}

}
