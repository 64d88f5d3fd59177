/*
 * Creates label layers for the layer registry. The interactive createLayer builds a layer with a
 * fresh empty LabelDataset registered in the model, while the name-based createLayer, used when
 * restoring, returns a layer without data, which DataReader attaches later through the "labeldata"
 * dependency. The layer needs no input datasets, so both dataset maps are empty.
 */
package com.welrania.via.layers.labels;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.labels.data.LabelDataset;

import java.util.Collections;
import java.util.Map;

public class LabelLayerFactory implements LayerFactory {

	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Collections.emptyMap();
	private static final Map<String, Class<? extends Dataset>>  optionalDataSets = Collections.emptyMap();

	private final ViaModel model;
	
	public LabelLayerFactory(ViaModel model) {
		this.model = model;
	}
	
	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		LabelLayer layer = new LabelLayer(model);
		LabelDataset dataSet = new LabelDataset();
		model.addDataSource(dataSet, false);
		layer.setLabelDataset(dataSet);
		
		return layer;
	}

	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Accepts both the current type name and the fully qualified class name; any other name
		// returns null.
		if (LabelLayer.LAYER_TYPE_NAME.equals(typeName) ||
			("com.welrania.via.layers.labels.LabelLayer".equals(typeName))) {
			// Also accept the old layer name
			LabelLayer layer = new LabelLayer(model);
			
			return layer;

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

	public String getName() {
		return LabelLayer.LAYER_TYPE_NAME;
	}

	public String getCategoryName() {
		return null;
	}

	public String getKey() {
		return "label";
	}

	public String getDescription() {
		return "Displays labels.";
	}

}
