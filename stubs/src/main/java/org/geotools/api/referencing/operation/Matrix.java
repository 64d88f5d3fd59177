package org.geotools.api.referencing.operation;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.referencing.operation.Matrix} (GeoTools is served by
 * no registry here): read access to the elements of a matrix.
 */
public interface Matrix {

	double getElement(int row, int column);
}
