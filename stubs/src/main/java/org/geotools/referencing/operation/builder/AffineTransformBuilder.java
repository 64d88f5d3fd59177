package org.geotools.referencing.operation.builder;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.referencing.operation.transform.AffineTransform2D;

/**
 * Stand-in for GeoTools' {@code org.geotools.referencing.operation.builder.AffineTransformBuilder}
 * (GeoTools is served by no registry here): the affine transform that maps the source positions onto
 * the target positions best in the least squares sense, found by a singular value
 * decomposition (commons-math3).
 */
public class AffineTransformBuilder {

	private final List<MappedPosition> positions;

	public AffineTransformBuilder(List<MappedPosition> positions) {
		this.positions = positions;
	}

	/**
	 * @return an {@link AffineTransform2D}
	 * @throws FactoryException with fewer than three positions, or where the source positions lie on
	 *                          one line
	 */
	public MathTransform getMathTransform() throws FactoryException {
		int n = positions.size();
		if (n < 3) {
			throw new FactoryException("An affine transform needs at least 3 mapped positions, not " + n);
		}
		RealMatrix a = new Array2DRowRealMatrix(n, 3);
		RealVector tx = new ArrayRealVector(n);
		RealVector ty = new ArrayRealVector(n);
		for (int i = 0; i < n; i++) {
			double[] s = positions.get(i).getSource().getCoordinate();
			double[] t = positions.get(i).getTarget().getCoordinate();
			a.setRow(i, new double[] { s[0], s[1], 1 });
			tx.setEntry(i, t[0]);
			ty.setEntry(i, t[1]);
		}
		SingularValueDecomposition svd = new SingularValueDecomposition(a);
		if (svd.getRank() < 3) {
			throw new FactoryException("The source positions lie on one line.");
		}
		DecompositionSolver solver = svd.getSolver();
		RealVector x = solver.solve(tx);
		RealVector y = solver.solve(ty);
		return new AffineTransform2D(x.getEntry(0), y.getEntry(0), x.getEntry(1), y.getEntry(1), x.getEntry(2), y.getEntry(2));
	}
}
