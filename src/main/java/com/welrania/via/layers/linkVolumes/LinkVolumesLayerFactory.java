/*
 * Builds LinkVolumesLayer instances in two ways. When the user creates a layer, the dataset map
 * must hold exactly one entry under "Events" whose value is an EventsDataset. When a saved layer
 * is reloaded, a type name and writer version choose whether to build one. The factory declares
 * that single required dataset and no optional ones, and reports itself as not available to the
 * user.
 */
package com.welrania.via.layers.linkVolumes;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class LinkVolumesLayerFactory implements LayerFactory {

	/**
	 * Built with Map.of, so the returned map cannot be modified. The key constant is a
	 * compile-time constant, so the static block can use it before its declaration.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets;
	static {
		requiredDataSets = Map.of(LinkVolumesLayerFactory.DATASET_EVENTS, EventsDataset.class);
	}

	private static final String DATASET_EVENTS = "Events";

	private final ViaModelImpl model;

	public LinkVolumesLayerFactory(final ViaModelImpl model) {
		this.model = model;
	}

	@Override
	public LinkVolumesLayer createLayer(final Map<String, Dataset> datasets) {
		final LinkVolumesLayer layer = new LinkVolumesLayer(model);
		// A map with "Events" plus any second entry is rejected here, before the type is checked.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		final Dataset ds = datasets.get(DATASET_EVENTS);
		// A value of any type other than EventsDataset raises IllegalArgumentException naming the
		// expected and actual classes.
		if (ds instanceof EventsDataset) {
			layer.setEventsDataset((EventsDataset) ds);
		} else {
			throw new IllegalArgumentException(
					"Expected dataset of type " + EventsDataset.class.getName() + ", but got " + ds.getClass().getName());
		}
		return layer;
	}

	public AbstractLayer createLayer(final String typeName, final long writerVersion) {
		// LAYER_TYPE_NAME is accepted only with version 2. The fully qualified class-name string
		// is accepted with version 1 or 2. Any other combination returns null to signal no match.
		if (writerVersion == 2 && LinkVolumesLayer.LAYER_TYPE_NAME.equals(typeName)) {
			return new LinkVolumesLayer(model);
		} else if (writerVersion == 2 && "com.senozon.via.layers.linkVolumes.LinkVolumesLayer".equals(typeName)) {
			return new LinkVolumesLayer(model);
		} else if (writerVersion == 1 && "com.senozon.via.layers.linkVolumes.LinkVolumesLayer".equals(typeName)) {
			return new LinkVolumesLayer(model);
		}
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Returns null rather than an empty map.
		return null;
	}

	@Override
	public String getName() {
		return LinkVolumesLayer.LAYER_TYPE_NAME;
	}

	@Override
	public String getCategoryName() {
		return "Network";
	}

	public String getKey() {
		return "link volumes";
	}

	@Override
	public String getDescription() {
		return "Provides attributes for the network like time-dependent link volumes or average link speeds.";
	}

	@Override
	public boolean isAvailableToUser() {
		return false;
	}
}
