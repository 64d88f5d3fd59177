package org.geotools.referencing.operation.builder;

import org.geotools.api.geometry.Position;

/**
 * Stand-in for GeoTools' {@code org.geotools.referencing.operation.builder.MappedPosition} (GeoTools
 * is served by no registry here): a source position and the target position it maps to.
 */
public class MappedPosition {

	private Position source;
	private Position target;

	public MappedPosition(Position source, Position target) {
		this.source = source;
		this.target = target;
	}

	public Position getSource() {
		return source;
	}

	public void setSource(Position source) {
		this.source = source;
	}

	public Position getTarget() {
		return target;
	}

	public void setTarget(Position target) {
		this.target = target;
	}
}
