package com.welrania.utils.geotools;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;

/**
 * A transformation between two coordinate reference systems, done by the math transform GeoTools'
 * CRS finds for them.
 */
class GeotoolsTransformation implements CoordinateTransformation {

	private final CoordinateReferenceSystem from;
	private final CoordinateReferenceSystem to;
	private final MathTransform transform;
	/**
	 * A scratch buffer reused by every call; this state is why one instance must not serve several
	 * threads at once.
	 */
	private final double[] point = new double[2];

	GeotoolsTransformation(CoordinateReferenceSystem from, CoordinateReferenceSystem to) {
		this.from = from;
		this.to = to;
		try {
			// Lenient, so a transformation is found even where no datum shift is known, at some
			// loss of accuracy.
			this.transform = CRS.findMathTransform(from, to, true);
		} catch (FactoryException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public void reproject(double x, double y, Coordinate result) {
		point[0] = x;
		point[1] = y;
		// Transforms the one point in place, reading and writing the same array.
		transform.transform(point, 0, point, 0, 1);
		result.x = point[0];
		result.y = point[1];
	}

	/**
	 * The math transform keeps state between calls, so the clone gets its own.
	 */
	@Override
	public GeotoolsTransformation clone() {
		return new GeotoolsTransformation(from, to);
	}
}
