/*
 * Creates shape file layers, either from a single dataset given under the key "GIS data" or, when
 * saved layers are loaded, as an empty layer for one of three accepted type names. The other
 * methods only report the fixed name, category, key, description and dataset requirements.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class ShapeFileLayerFactory implements LayerFactory {

	/**
	 * Lists the one required dataset. DATASET_SHAPEFILE is a compile-time constant, so its value
	 * is already set here even though it is declared below.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = 
			Map.of(ShapeFileLayerFactory.DATASET_SHAPEFILE, ShapeFileDataset.class);
	private static final String DATASET_SHAPEFILE = "GIS data";
	
	private final ViaModel model;

	public ShapeFileLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {

		// Exactly one entry is accepted, and it must sit under the "GIS data" key and be a
		// ShapeFileDataset.
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}
		
		Dataset ds = datasets.get(DATASET_SHAPEFILE);
		if (ds instanceof ShapeFileDataset) {
			return new ShapeFileLayer(model, (ShapeFileDataset) ds);
		}
		
		throw new IllegalArgumentException("Expected dataset of type " + ShapeFileDataset.class.getName()
				+ ", but got " + ds.getClass().getName());
	}

	/**
	 * Create an empty layer to read data INTO
	 */
	@Override
	public AbstractLayer createLayer(String typeName,  long writerVersion) {
	
		// checking for all known versions of the shape file layer type name
		if (!"Shape File".equals(typeName)
			&& !"com.senozon.via.extensions.shapeFile.layer.ShapeFileLayer".equals(typeName)  // via type name
			&& !"com.senozon.pvis.extensions.shapeFile.layer.ShapeFileLayer".equals(typeName) // pvis type name
				) {
			// Returning null tells the caller that this factory does not handle the given type
			// name.
			return null;
		}
		
		return new ShapeFileLayer(model, new ShapeFileDataset("dummy", null));
	}

	@Override
	public String getName() {
		return "GIS data (shp, geojson, ...)";
	}

	@Override
	public String getCategoryName() {
		return "GIS";
	}

	@Override
	public String getKey() {
		return "gis shapes";
	}

	@Override
	public String getDescription() {
		return "Displays data commonly used by GIS applications.";
	}

	@Override
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	@Override
	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		// Returns null rather than an empty map, because this layer takes no optional datasets.
		return null;
	}
	
}
