/*
 * Defines a layer type for differences of link volumes between network layers that draws nothing,
 * offers no settings panel and reports no extent. It saves through a dummy writer at version 1,
 * reads that version back with a dummy reader, and passes its configuration to AbstractLayer
 * unchanged.
 */
package com.welrania.via.layers.linkVolumesDiff;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.DummyLayerDataReader;
import com.welrania.via.layers.DummyLayerDataWriter;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.network.NetworkLayer;

import javax.swing.JPanel;

public class LinkVolumesDiffLayer extends AbstractLayer {
	public static final String LAYER_TYPE_NAME = "Link Volumes Differences";
	NetworkLayer network = null;

	public LinkVolumesDiffLayer(final ViaModel model) {
		super(model, LAYER_TYPE_NAME, LAYER_TYPE_NAME);
	}
	
	public void display(ViaDrawer drawer, float time) {
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	public Extent getExtent() {
		return null;
	}

	@Override
	public LayerDataWriter getDataWriter() {
		return new DummyLayerDataWriter(1);
	}

	@Override
	public LayerDataReader getDataReader(final long writerVersion) {
		// Version 1 matches the version the dummy writer is created with, so data this layer saved
		// reads back through the dummy reader. Other versions are left to the superclass.
		if (writerVersion == 1) {
			return new DummyLayerDataReader();
		}
		return super.getDataReader(writerVersion);
	}

	@Override
	public void storeConfiguration(final Group config) {
		super.storeConfiguration(config);
	}

	@Override
	public void loadConfiguration(final Group config) {
		super.loadConfiguration(config);
	}
	
	private void setNetworkLayer(NetworkLayer network) {
	}

	@Override
	public void removeData() {
		super.removeData();
		// Clears the base layer data first, then resets the network by calling setNetworkLayer
		// with null.
		setNetworkLayer(null);
	}


}
