package org.geotools.referencing.operation.transform;

import java.awt.geom.AffineTransform;

import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.Matrix;

/**
 * Stand-in for GeoTools' {@code org.geotools.referencing.operation.transform.AffineTransform2D}
 * (GeoTools is served by no registry here): a two-dimensional affine transform, as Java2D's, that is
 * also a {@link MathTransform}.
 */
public class AffineTransform2D extends AffineTransform implements MathTransform {

	private static final long serialVersionUID = 1L;

	public AffineTransform2D(double m00, double m10, double m01, double m11, double m02, double m12) {
		super(m00, m10, m01, m11, m02, m12);
	}

	/**
	 * @return the 3 x 3 matrix: rows (m00 m01 m02), (m10 m11 m12), (0 0 1)
	 */
	public Matrix getMatrix() {
		final double[][] m = {
				{ getScaleX(), getShearX(), getTranslateX() },
				{ getShearY(), getScaleY(), getTranslateY() },
				{ 0, 0, 1 } };
		return (row, column) -> m[row][column];
	}
}
