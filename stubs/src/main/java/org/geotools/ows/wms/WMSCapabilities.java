package org.geotools.ows.wms;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for GeoTools' {@code org.geotools.ows.wms.WMSCapabilities} (GeoTools is served by no
 * registry here): what a web map server's GetCapabilities document says, here its layers.
 */
public class WMSCapabilities {

	private final List<Layer> layers;

	WMSCapabilities(List<Layer> layers) {
		this.layers = List.copyOf(layers);
	}

	/**
	 * @return every layer of the document, nested ones too, in document order
	 */
	public List<Layer> getLayerList() {
		return Collections.unmodifiableList(layers);
	}
}
