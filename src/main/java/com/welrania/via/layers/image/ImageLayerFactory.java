/*
 * Builds image layers either from a chosen set of datasets or as an empty layer when a saved
 * project is read; in that case the dataset is attached later through the layer's data reader. The
 * map passed in must hold exactly one entry, stored under the key "Image" with an ImageDataset
 * value, and anything else throws IllegalArgumentException.
 */
package com.welrania.via.layers.image;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class ImageLayerFactory implements LayerFactory {

	/**
	 * Declares the single required dataset under the same "Image" key that createLayer looks up.
	 */
	private static final Map<String, Class<? extends Dataset>> requiredDataSets = Map.of(ImageLayer.LAYER_TYPE_NAME, ImageDataset.class);
	private static final String DATASET_IMAGE = "Image";

	private final ViaModel model;

	/**
	 * Creates a new ImageLayerFactory.
	 * 
	 * @param model ViaModel
	 */
	public ImageLayerFactory(ViaModel model) {
		this.model = model;
	}

	@Override
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		// Check parameter & get data-tables
		if (datasets.size() != 1) {
			throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
		}

		// A single entry under another key yields null here and falls through to the exception
		// below.
		final Dataset ds = datasets.get(DATASET_IMAGE);
		if (ds instanceof ImageDataset) {
			return new ImageLayer(model, (ImageDataset) ds);
		}
		throw new IllegalArgumentException(
				"Expected dataset of type " + ImageDataset.class.getName() + ", but got "
						+ (ds == null ? "null" : ds.getClass().getName()));
	}

	@Override
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		// Two type names are accepted, the layer type name and a fully qualified class name, and
		// both only for writer version 1; anything else returns null.
		if (ImageLayer.LAYER_TYPE_NAME.equals(typeName) && writerVersion == 1) {
			// dataset is initially null; it is filled in when the layer's data dependencies are set
			return new ImageLayer(model, null);
		}
		else if ("com.senozon.via.layers.image.ImageLayer".equals(typeName)
				&& writerVersion == 1) {
			return new ImageLayer(model, null);
		}
		return null;
	}

	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return requiredDataSets;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	public String getName() {
		return ImageLayer.LAYER_TYPE_NAME;
	}

	public String getCategoryName() {
		return "Other";
	}

	public String getKey() {
		return "image";
	}

	public String getDescription() {
		return "Displays images.";
	}

}
