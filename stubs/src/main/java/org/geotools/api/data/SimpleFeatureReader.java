package org.geotools.api.data;

import java.io.Closeable;
import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeature;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.data.SimpleFeatureReader} (GeoTools is served by no
 * registry here): reads the features of a store one after the other.
 */
public interface SimpleFeatureReader extends Closeable {

	boolean hasNext() throws IOException;

	/**
	 * @throws java.util.NoSuchElementException if there is no next feature
	 */
	SimpleFeature next() throws IOException;
}
