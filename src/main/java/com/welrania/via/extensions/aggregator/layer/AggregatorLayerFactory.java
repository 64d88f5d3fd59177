package com.welrania.via.extensions.aggregator.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.Map;

/**
 * Creates zone aggregator layers. They need no dataset: they aggregate the point data providers
 * registered in the model.
 */
public class AggregatorLayerFactory implements LayerFactory {
	private final ViaModel model;

	public AggregatorLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> dependencies) {
		// The dependencies are ignored: the layer takes its point data providers from the model,
		// so any map, even an empty one, gives the same layer.
		return new AggregatorLayer(model, true);
	}

	/**
	 * An empty layer for a saved one of this type, null for other types.
	 */
	@Override
	public AbstractLayer createLayer(String type, long version) {
		// Only this exact type name creates a layer. The false argument is the one difference from
		// a layer made through the dependencies overload.
		return AggregatorLayer.LAYER_TYPE_NAME.equals(type) ? new AggregatorLayer(model, false) : null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	@Override
	public String getName() {
		return "Aggregator";
	}

	@Override
	public String getCategoryName() {
		return null;
	}

	@Override
	public String getKey() {
		return "aggregator";
	}

	@Override
	public String getDescription() {
		return "Aggregates the points of other layers into zones (square or hexagon grid, or the shapes of a shape file) and shows the aggregated values per zone.";
	}
}
