/*
 * Creates geo-reference image layers in two ways: from exactly one ImageDataset supplied under the
 * key "Image", or without a dataset when a saved layer of writer version 1 is restored by its type
 * name. It also reports the single required dataset and the factory's name, key, category and
 * description to the layer framework.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.image.ImageDataset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GeoReferenceLayerFactory implements LayerFactory {

  private static final Map<String, Class<? extends Dataset>> requiredDataSets;
  private static final String DATASET_IMAGE = "Image";
  static {
    Map<String, Class<? extends Dataset>> required = new HashMap<String, Class<? extends Dataset>>(3);
    required.put(DATASET_IMAGE, ImageDataset.class);
    // Wrapping the map as unmodifiable stops callers of getRequiredDataSets from changing this
    // shared static map.
    requiredDataSets = Collections.unmodifiableMap(required);
  }

  private final ViaModel model;

  public GeoReferenceLayerFactory(ViaModel model) {
    this.model = model;
  }

  @Override
  public AbstractLayer createLayer(Map<String, Dataset> datasets) {
    // Exactly one dataset is accepted, and it must be stored under DATASET_IMAGE.
    if (datasets.size() != 1) {
      throw new IllegalArgumentException("Expected 1 dataset, got " + datasets.size());
    }

    Dataset ds = datasets.get(DATASET_IMAGE);
    if (ds instanceof ImageDataset) {
      return new GeoReferenceLayer(model, (ImageDataset) ds);
    } else {
      throw new IllegalArgumentException(
          "Expected dataset of type " + ImageDataset.class.getName() + ", but got " + ds.getClass().getName());
    }
  }

  @Override
  public AbstractLayer createLayer(String typeName, long writerVersion) {
    // Two type names are accepted, both only for writer version 1. The layer starts without a
    // dataset, and its image is supplied later.
    if (GeoReferenceLayer.LAYER_TYPE_NAME.equals(typeName) && writerVersion == 1L) {
      return new GeoReferenceLayer(model, null);
    } else if ("com.senozon.via.extensions.rasterimage.georeference.GeoReferenceLayer".equals(typeName)
        && writerVersion == 1L) {
      return new GeoReferenceLayer(model, null);
    }
    // Returning null means this factory does not handle the given name or version.
    return null;
  }

  @Override
  public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
    return requiredDataSets;
  }

  @Override
  public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
    // The factory has no optional datasets and returns null rather than an empty map.
    return null;
  }

  @Override
  public String getName() {
    return GeoReferenceLayer.LAYER_TYPE_NAME;
  }

  public String getCategoryName() {
    return "GIS";
  }

  @Override
  public String getKey() {
    return "georef-image";
  }

  @Override
  public String getDescription() {
    return "Displays images to be geo-referenced.";
  }

}
