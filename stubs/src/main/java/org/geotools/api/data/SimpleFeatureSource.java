package org.geotools.api.data;

import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureCollection;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.data.SimpleFeatureSource} (GeoTools is served by no
 * registry here): features of one type read from a store such as a shapefile.
 */
public interface SimpleFeatureSource {

	SimpleFeatureType getSchema();

	SimpleFeatureCollection getFeatures() throws IOException;
}
