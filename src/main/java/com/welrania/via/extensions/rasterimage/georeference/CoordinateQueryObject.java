/*
 * Immutable query object that carries a coordinate together with the CoordinateAssignment handler
 * that produced it, so the point can be routed back to that handler.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.queries.AbstractQueryObject;

public class CoordinateQueryObject extends AbstractQueryObject {

	private final double x;
	private final double y;
	private final CoordinateAssignment queryHandler;

	public CoordinateQueryObject(final String name, final double x, final double y, final CoordinateAssignment queryHandler) {
		super(name);
		this.x = x;
		this.y = y;
		this.queryHandler = queryHandler;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
	
	public CoordinateAssignment getQueryHandler() {
		return queryHandler;
	}
	
}
