/*
 * Builds XY plotter layers, either around one XY dataset or empty from a stored layer type string,
 * and reports the single required dataset under the key "XY Data".
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XyLayerFactory implements LayerFactory {

	/**
	 * Built once in the static block and wrapped as unmodifiable, so getRequiredDataSets returns
	 * the same read-only map on every call.
	 */
	private final static Map<String, Class<? extends Dataset>> requiredDataSets;
	private final static String DATASET_XY = "XY Data";

	private final ViaModel model;
	private final boolean limitedFeatures;

	static
	{
		final Map<String, Class<? extends Dataset>> map = new HashMap<>(1);
		map.put(DATASET_XY, XyDataset.class);
		requiredDataSets = Collections.unmodifiableMap(map);
	}


	public XyLayerFactory(final ViaModel model, final boolean limitedFeatures) {
		this.model = model;
		this.limitedFeatures = limitedFeatures;
	}

	@Override
	public AbstractLayer createLayer(
			final Map<String, Dataset> datasets){
		// The map must hold exactly one entry, an XyDataset stored under DATASET_XY; a correct
		// dataset under any other key is read as null and rejected with "but got null".
		if (datasets.size() != 1)
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());

		final Dataset ds = datasets.get(DATASET_XY);
		if (!(ds instanceof XyDataset))
			throw new IllegalArgumentException("Expected dataset of type " + XyDataset.class.getName() + ", but got " + (ds == null ? "null" : ds.getClass().getName()));

		final XyLayer layer =  new XyLayer(model, limitedFeatures);
		layer.setXyDataset((XyDataset)ds);
		return layer;
	}


	@Override
	public AbstractLayer createLayer(final String type, final long writerVersion) {
		// Matches the display name or either of two class-name strings; writerVersion is not
		// consulted, any other type gives null, and the returned layer has no dataset set.
		if("XY Plotter".equals(type)
				|| "com.senozon.via.extensions.xyPlotter.layer.XyLayer.XyLayer".equals(type)
				|| "com.senozon.pvis.extensions.xyPlotter.layer.XyLayer".equals(type)) {
			return  new XyLayer(model, limitedFeatures);
		}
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
		return "XY-Plotter";
	}

	@Override
	public String getCategoryName() {
		return null;
	}

	@Override
	public String getKey() {
		return "xy";
	}


	@Override
	public String getDescription() {
		return "Displays the location of given coordinates. Useful to quickly verify location-attributed data.";
	}


}
