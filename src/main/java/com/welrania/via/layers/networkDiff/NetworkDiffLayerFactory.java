/*
 * Creates the difference layer for the layer machinery, either directly (ignoring any datasets) or
 * when a saved layer is read back by type name. It declares no required or optional datasets and
 * reports itself as not offered to the user.
 */
package com.welrania.via.layers.networkDiff;

import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;

import java.util.Map;

public class NetworkDiffLayerFactory implements LayerFactory {
	
	private static String CLASSNAME = NetworkDiffLayer.class.getCanonicalName();
	private final ViaModel model;
	
	public NetworkDiffLayerFactory(ViaModel model){
		this.model = model;
	}
	
	public AbstractLayer createLayer(Map<String, Dataset> datasets) {
		return new NetworkDiffLayer(model);
	}

	
	public AbstractLayer createLayer(String typeName, long writerVersion) {
		
		// Only writer version 0 is accepted, under either the display name or the canonical class
		// name; for example "Difference Network" with version 0 gives a new layer, while version 1
		// gives null.
		if (writerVersion == 0 && NetworkDiffLayer.LAYER_TYPE_NAME.equals(typeName)) {
			return new NetworkDiffLayer(model);
		} else if (writerVersion == 0 && CLASSNAME.equals(typeName)) {
			// the type name may also be the layer's class name
			return new NetworkDiffLayer(model);
		}

		return null;
	}
	
	
	public Map<String, Class<? extends Dataset>> getRequiredDataSets() {
		return null;
	}

	public Map<String, Class<? extends Dataset>> getOptionalDataSets() {
		return null;
	}

	public String getName() {
		return NetworkDiffLayer.LAYER_TYPE_NAME;
	}

	public String getCategoryName() {
		return "Network";
	}

	public String getKey() {
		return "network:diff";
	}

	public String getDescription() {
		return "Visualizes differences of link attributes from two networks.";
	}

	public boolean isAvailableToUser() {
		return false;
	}
}
