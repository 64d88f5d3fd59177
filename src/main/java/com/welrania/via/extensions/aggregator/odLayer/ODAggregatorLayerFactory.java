package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.Map;

/**
 * Creates OD aggregator layers. They need no dataset: they aggregate the relation or point data
 * providers registered in the model.
 */
public class ODAggregatorLayerFactory implements LayerFactory {
	private final ViaModel model;

	public ODAggregatorLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> dependencies) {
		// The flag is true for a layer created fresh here and false for one restored from a save,
		// which gets its state loaded afterwards.
		return new ODAggregatorLayer(model, true);
	}

	/**
	 * An empty layer for a saved one of this type, null for other types.
	 */
	@Override
	public AbstractLayer createLayer(String type, long version) {
		// The version is not used. A null or foreign type gives null, so other factories can claim
		// it.
		return ODAggregatorLayer.LAYER_TYPE_NAME.equals(type) ? new ODAggregatorLayer(model, false) : null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		// Empty rather than null, because the layer reads providers from the model and needs no
		// dataset.
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	@Override
	public String getName() {
		return "OD Aggregator";
	}

	@Override
	public String getCategoryName() {
		return null;
	}

	@Override
	public String getKey() {
		return "odAggregator";
	}

	@Override
	public String getDescription() {
		return "Aggregates trips, legs or other origin-destination data into relations between zones and shows them as lines between the zones.";
	}
}
