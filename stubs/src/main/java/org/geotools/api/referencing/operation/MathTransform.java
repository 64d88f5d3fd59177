package org.geotools.api.referencing.operation;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.referencing.operation.MathTransform} (GeoTools is
 * served by no registry here): transforms two-dimensional positions from a source to a target
 * system.
 */
public interface MathTransform {

	/**
	 * Transforms {@code numPts} points stored as x, y pairs. Source and destination may be the same
	 * array. A point that cannot be transformed throws a runtime exception.
	 */
	void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts);
}
