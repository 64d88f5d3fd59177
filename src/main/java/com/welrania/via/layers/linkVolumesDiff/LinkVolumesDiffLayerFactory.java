/*
 * Creates LinkVolumesDiffLayer instances for the model given at construction, either fresh or when
 * restoring a saved layer by type name and writer version. It requires no datasets, lists the
 * layer under the Network category and reports it as not available to the user.
 */
package com.welrania.via.layers.linkVolumesDiff;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.Map;

public class LinkVolumesDiffLayerFactory implements LayerFactory {

	private final ViaModel model;

	public LinkVolumesDiffLayerFactory(final ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(final Map<String, Dataset> datasets) {
		return new LinkVolumesDiffLayer(this.model);
	}

	public AbstractLayer createLayer(final String typeName, final long writerVersion) {
		// Restoring succeeds only for writer version 1 combined with one of two accepted type
		// names: the layer's display name or a fully qualified class name. Any other pair returns
		// null.
		if (writerVersion == 1 && LinkVolumesDiffLayer.LAYER_TYPE_NAME.equals(typeName)) {
			return new LinkVolumesDiffLayer(this.model);
		}
		if (writerVersion == 1 && "com.senozon.via.layers.linkVolumesDiff.LinkVolumesDiffLayer".equals(typeName)) {
			return new LinkVolumesDiffLayer(this.model);
		}
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// No optional datasets are declared, and the result here is null.
		return null;
	}

	@Override
	public String getName() {
		return LinkVolumesDiffLayer.LAYER_TYPE_NAME;
	}

	@Override
	public String getCategoryName() {
		return "Network";
	}

	public String getKey() {
		return "link volumes diff";
	}

	@Override
	public String getDescription() {
		return "Visualizes the differences of links volumes of two network layers.";
	}

	@Override
	public boolean isAvailableToUser() {
		return false;
	}
}
