/*
 * Creates WebMap layers for the layer framework. A new layer ignores any datasets it is given. A
 * restored layer is created only for a matching type name and writer version 1, the version the
 * layer's dummy writer reports.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class WebMapLayerFactory implements LayerFactory {
    private final ViaModel model;

    public WebMapLayerFactory(ViaModel model) {
        this.model = model;
    }

    @Override
    public AbstractLayer createLayer(Map<String, Dataset> datasets) {
        return new WebMapLayer(model);
    }

    @Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Accepts either the fully qualified class name string or LAYER_TYPE_NAME; any other name,
		// or any version other than 1, yields null.
		if (("com.senozon.via.extensions.rasterimage.webmap.WebMapLayer".equals(typeName) || WebMapLayer.LAYER_TYPE_NAME.equals(typeName)) && writerVersion == 1) {
			return new WebMapLayer(model);
		}
		else {
			return null;
		}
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
        return "WebMap";
    }

    @Override
    public String getCategoryName() {
        return "GIS";
    }

    /**
     * A short identifier, separate from both the display name and the layer type name.
     */
    @Override
    public String getKey() {
        return "webmap";
    }

    @Override
	public String getDescription() {
		return "Display web maps like OpenStreetMap in the background.";
	}
}
