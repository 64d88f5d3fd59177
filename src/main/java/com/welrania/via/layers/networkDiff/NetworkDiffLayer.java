/*
 * Holds the settings for a layer that pairs one numeric link attribute from each of two network
 * layers, each with its own multiplier, and saves and restores them by name. SetupDialog reads the
 * package-private fields to preselect its choosers and writes user choices back through
 * setAttributes. storeConfiguration writes network names, attribute names and both factors.
 * loadConfiguration resolves those names against the model's current network layers, and it
 * resolves each network before its attribute because the attribute is looked up only inside that
 * network.
 */
package com.welrania.via.layers.networkDiff;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import javax.swing.JPanel;

public class NetworkDiffLayer extends AbstractLayer {
	public final static String LAYER_TYPE_NAME = "Difference Network";

	private SettingsPanel settingsPanel;

	
	// The properties for this layer.
	NetworkLayerImpl networkA = null;
	/**
	 * Side A is a network, one of its numeric link attributes and a factor that starts at 1; the
	 * fields are package-private so SetupDialog can read them directly.
	 */
	NumericLinkAttribute attributeA = null;
	double factorA = 1d;

	NetworkLayerImpl networkB = null;
	NumericLinkAttribute attributeB = null;
	double factorB = 1d;

	NetworkDiffLayer(ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
		// Built once here and then returned unchanged by every getSettingsPanel call.
		settingsPanel = new SettingsPanel(model, this);
	}

	@Override
	public void display(final ViaDrawer drawer, float time) {

	}

	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	public Extent getExtent() {
		return null;
	}

	/**
	 * Replaces all six settings in one call, storing nulls as given, so a side the dialog left
	 * empty is cleared here too.
	 */
	void setAttributes(NetworkLayerImpl networkA, NumericLinkAttribute attributeA, double factorA, NetworkLayerImpl networkB,	NumericLinkAttribute attributeB, double factorB) {
		boolean registerProviders = this.networkA != networkA;
		this.networkA = networkA;
		this.attributeA = attributeA;
		this.factorA = factorA;
		this.networkB = networkB;
		this.attributeB = attributeB;
		this.factorB = factorB;
	}

	@Override
	public void removeData() {
		super.removeData();
	}

	@Override
	public void storeConfiguration(Group config) {
		super.storeConfiguration(config);
		// Names are stored instead of object references because loadConfiguration matches layers
		// and attributes by name against whatever model is loaded.
		config.addParam("networkA", networkA == null ? null : networkA.getName());
		config.addParam("networkB", networkB == null ? null : networkB.getName());
		config.addParam("attributeA", attributeA == null ? null : attributeA.getName());
		config.addParam("attributeB", attributeB == null ? null : attributeB.getName());
		
		config.addParam("factorA", factorA);
		config.addParam("factorB", factorB);
	}
	
	@Override
	public void loadConfiguration(Group config) {
		super.loadConfiguration(config);
		String val = config.getParamValue("networkA");
		if (null != val){
			// Scans every network layer and keeps the last name match, so a later layer with a
			// duplicate name wins; with no match, networkA keeps its previous value.
			for (NetworkLayerImpl l : model.getAllLayers(NetworkLayerImpl.class)){
				if (val.equals(l.getName()))
					networkA = l;
			}
		}
		val = config.getParamValue("networkB");
		if (null != val){
			for (NetworkLayerImpl l : model.getAllLayers(NetworkLayerImpl.class)){
				if (val.equals(l.getName()))
					networkB = l;
			}
		}
		val = config.getParamValue("attributeA");
		// Searched only in the network just resolved; a name matching a non-numeric attribute sets
		// attributeA to null instead of leaving it as it was.
		if (networkA != null && val != null){
			for (LinkAttribute provider : networkA.getLinkAttributes()){
				if (val.equals(provider.getName()))
					attributeA = provider instanceof NumericLinkAttribute ? (NumericLinkAttribute)provider : null;
			}
		}
		val = config.getParamValue("attributeB");
		if (networkB != null && val != null){
			for (LinkAttribute provider : networkB.getLinkAttributes()){
				if (val.equals(provider.getName()))
					attributeB = provider instanceof NumericLinkAttribute ? (NumericLinkAttribute)provider : null;
			}
		}
		// Passes 1 as the fallback, the same value the fields start with.
		factorA = config.getDoubleParamValue("factorA", 1d);
		factorB = config.getDoubleParamValue("factorB", 1d);
	}
}
