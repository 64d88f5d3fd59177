package org.geotools.data.simple;

/**
 * Stand-in for GeoTools' {@code org.geotools.data.simple.SimpleFeatureCollection} (GeoTools is
 * served by no registry here): the features of a source.
 */
public interface SimpleFeatureCollection {

	/**
	 * @return a new iterator from the first feature on; the caller closes it
	 */
	SimpleFeatureIterator features();
}
