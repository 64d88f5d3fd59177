/*
 * Builds raster image layers in two ways: from a map of datasets holding one RasterImageDataset,
 * or empty when a saved layer is being restored by type name and writer version. The rest is fixed
 * catalogue metadata shared with RasterImageLayer through its type name.
 */
package com.welrania.via.extensions.rasterimage;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RasterImageLayerFactory implements LayerFactory {

    private final static Map<String, Class<? extends Dataset>> requiredDataSets;
    private static final String DATASET_RASTER = "Raster Image";
    
    static {
        // Wrapped as unmodifiable below, so every caller of getRequiredDataSets shares one map it
        // cannot change.
        Map<String, Class<? extends Dataset>> m = new HashMap<>(3);
        m.put(DATASET_RASTER, RasterImageDataset.class);
        requiredDataSets = Collections.unmodifiableMap(m);
    }
	
	private final ViaModel model;

	public RasterImageLayerFactory(final ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(final Map<String, Dataset> datasets) {

		// Exactly one dataset is allowed, so a map with the raster dataset plus any extra entry is
		// rejected before the key lookup.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}

		final Dataset ds = datasets.get(DATASET_RASTER);
		if (ds instanceof RasterImageDataset) {
			return new RasterImageLayer(model, (RasterImageDataset) ds);
		}
		else {
			throw new IllegalArgumentException(
					"Expected dataset of type " + RasterImageDataset.class.getName() +
					", but got " + ds.getClass().getName());
		}
	}

	@Override
	public AbstractLayer createLayer(final String typeName, final long writerVersion) {
		// Only writer version 1 is accepted. The null dataset leaves the new layer with no extent,
		// hull or processed image until a dataset is set.
		if (RasterImageLayer.LAYER_TYPE_NAME.equals(typeName) && writerVersion==1) {
			return new RasterImageLayer(model, null);
		}
		//older layer files use the old long type name
		if ("com.senozon.via.extensions.rasterimage.RasterImageLayer.RasterImageLayer".equals(typeName) && writerVersion==1) {
			return new RasterImageLayer(model, null);
		}
		
		// Null tells the caller that this factory does not handle the given type name and version
		// pair.
		return null;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Null rather than an empty map, so callers must check for it before iterating.
		return null;
	}

	@Override
	public String getName() {
		return RasterImageLayer.LAYER_TYPE_NAME;
	}

	@Override
	public String getCategoryName() {
		return "GIS";
	}

	@Override
	public String getKey() {
		return "geotiff";
	}

	@Override
	public String getDescription() {
		return "Displays GIS raster images in GeoTIFF format.";
	}

}
