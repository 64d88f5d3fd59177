package org.geotools.data;

/**
 * Stand-in for GeoTools' {@code org.geotools.data.DefaultTransaction} (GeoTools is served by no
 * registry here). The stand-in stores are only read, and reads need no transaction, so a
 * transaction holds nothing; it only fills the parameter where GeoTools takes one.
 */
public class DefaultTransaction {
}
