/*
 * Creates counts editor layers for the model given at construction. Only the map-based createLayer
 * builds a layer, and it ignores the datasets passed in. The name-and-version variant returns
 * null, and neither required nor optional datasets are declared. The key, name and category
 * identify the layer type.
 */
package com.welrania.via.extensions.countsEditor.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class CountsEditorLayerFactory implements LayerFactory {

	private final ViaModel model;
	
	public CountsEditorLayerFactory(ViaModel model) {
		this.model = model;
	}
	
	@Override
	public AbstractLayer createLayer(Map<String, Dataset> dataSets) {
		return new CountsEditorLayer(model);
	}
	
	@Override
	public AbstractLayer createLayer(String dataSetName, long version) {
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	@Override
	public String getName() {
		return "Car Counts Editor";
	}

	@Override
	public String getCategoryName() {
		return "Editors";
	}

	@Override
	public String getKey() {
		return "editor_counts";
	}

	@Override
	public String getDescription() {
		return "Allows to edit car counts";
	}

}
