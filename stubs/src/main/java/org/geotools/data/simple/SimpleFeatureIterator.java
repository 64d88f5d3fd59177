package org.geotools.data.simple;

import java.io.Closeable;

import org.geotools.api.feature.simple.SimpleFeature;

/**
 * Stand-in for GeoTools' {@code org.geotools.data.simple.SimpleFeatureIterator} (GeoTools is served
 * by no registry here): goes once through the features of a collection.
 */
public interface SimpleFeatureIterator extends Closeable {

	boolean hasNext();

	/**
	 * @throws java.util.NoSuchElementException if there is no next feature
	 */
	SimpleFeature next();

	@Override
	void close();
}
