package org.geotools.ows.wms;

/**
 * Stand-in for GeoTools' {@code org.geotools.ows.wms.Layer} (GeoTools is served by no registry here):
 * a layer a web map server lists in its capabilities.
 */
public class Layer {

	private final String name;
	private final String title;

	Layer(String name, String title) {
		this.name = name;
		this.title = title;
	}

	/**
	 * @return the name to request the layer by, or null for a layer that only groups others
	 */
	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}
}
