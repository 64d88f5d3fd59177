package org.geotools.api.referencing;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.referencing.ReferenceIdentifier} (GeoTools is served
 * by no registry here): a code within a code space, e.g. code {@code 4326} in code space
 * {@code EPSG}. {@link #toString()} gives both joined by a colon, e.g. {@code EPSG:4326}.
 */
public interface ReferenceIdentifier {

	String getCode();

	String getCodeSpace();
}
