/*
 * Checks that a link volumes layer's factor survives being stored into a configuration group and
 * loaded into a second layer made by the same factory.
 */
package com.welrania.via.layers.linkVolumes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.io.config.Group;

import org.junit.jupiter.api.Test;

class LinkVolumesLayerTest {

	@Test
	void theMultiplicatorIsKeptWhenTheProjectIsSavedAndReopened() {
		LinkVolumesLayerFactory factory = new LinkVolumesLayerFactory(new ViaModelImpl(600, 400, new Preferences()));
		// Both layers come from the same factory with the same arguments, so only the loaded
		// configuration can set the second one's factor.
		LinkVolumesLayer layer = (LinkVolumesLayer) factory.createLayer(LinkVolumesLayer.LAYER_TYPE_NAME, 2);
		layer.setFactor(2.5);

		Group config = new Group("layer");
		layer.storeConfiguration(config);
		LinkVolumesLayer reopened = (LinkVolumesLayer) factory.createLayer(LinkVolumesLayer.LAYER_TYPE_NAME, 2);
		// Loading into a freshly created layer shows that the group alone carries the factor.
		reopened.loadConfiguration(config);
		assertEquals(2.5, reopened.getFactor());
	}
}
