/*
 * Registers the network editor as a layer factory. It requires a single dataset, stored under the
 * key "Network", which must be a NetworkDataset, and it builds an EditorLayer from it.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EditorLayerFactory implements LayerFactory {

	/**
	 * Built once in the static block and wrapped as unmodifiable, so every caller gets the same
	 * read-only map.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;

	private static final String DATASET_NETWORK = "Network";

	static {
		Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(5);
		required.put(DATASET_NETWORK, NetworkDataset.class);
		requiredDataSets = Collections.unmodifiableMap(required);
	}

	private final ViaModel model;

	public EditorLayerFactory(ViaModel model) {
		this.model = model;
	}

	public AbstractLayer createLayer(Map<String, Dataset> datasets) {

		NetworkDataset network = null;

		Dataset ds = datasets.get(DATASET_NETWORK);
		// A missing key yields null, which also fails instanceof, so both a missing dataset and a
		// wrongly typed one throw.
		if (ds instanceof NetworkDataset) {
			network = (NetworkDataset) ds;
		} else {
			throw new RuntimeException("Wrong data set given for network.");
		}
		return new EditorLayer(model, network);
	}

	public AbstractLayer createLayer(String typeName, long writerVersion) {
		return null;
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	public String getName() {
		return "Network Editor";
	}

	public String getCategoryName() {
		return "Editors";
	}

	public String getKey() {
		return "editor_network";
	}

	public String getDescription() {
		return "Edit networks";
	}
}
