package org.geotools.referencing;

import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry here): a
 * transform between two systems of {@link CRS}, done by proj4j. Geographic coordinates are
 * longitude, latitude in degrees. Not safe for use by several threads at once.
 */
final class Proj4MathTransform implements MathTransform {

	private final BasicCoordinateTransform transform;
	private final ProjCoordinate src = new ProjCoordinate();
	private final ProjCoordinate dst = new ProjCoordinate();

	Proj4MathTransform(BasicCoordinateTransform transform) {
		this.transform = transform;
	}

	@Override
	public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) {
			src.x = srcPts[srcOff + 2 * i];
			src.y = srcPts[srcOff + 2 * i + 1];
			transform.transform(src, dst);
			dstPts[dstOff + 2 * i] = dst.x;
			dstPts[dstOff + 2 * i + 1] = dst.y;
		}
	}
}
