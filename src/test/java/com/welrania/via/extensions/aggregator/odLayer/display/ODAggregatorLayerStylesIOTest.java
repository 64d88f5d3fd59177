/*
 * Round-trips the OD layer's relation label setting through a style group. Layers come from the
 * registered factory with key odAggregator, which the test makes available by initialising the
 * aggregator plug-in's extensions on the model. One layer saves its style, a second loads that
 * style, and a third loads an empty group.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaModel;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.aggregator.AggregatorPlugin;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.LayerFactory;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ODAggregatorLayerStylesIOTest {

	private static ODAggregatorLayer createLayer(ViaModel model) {
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			if ("odAggregator".equals(factory.getKey())) {
				return (ODAggregatorLayer) factory.createLayer(Collections.emptyMap());
			}
		}
		// Reached when no initialised extension registered a factory with this key.
		throw new AssertionError("no OD layer factory");
	}

	/** Relation labels shown in a saved style are shown again once it is loaded; a style without the entry keeps the setting. */
	@Test
	void relationLabelVisibilityIsSavedAndLoaded() {
		ViaModel model = new ViaTestSetup().model;
		for (ViaExtension extension : new AggregatorPlugin().getExtensions()) {
			extension.init(model);
		}
		ODAggregatorLayer saved = createLayer(model);
		saved.getDisplaySettingsData().showRelationLabel = true;
		Group style = new Group("style");
		saved.saveStyle(style);

		ODAggregatorLayer loaded = createLayer(model);
		loaded.loadStyle(style);
		assertTrue(loaded.getDisplaySettingsData().showRelationLabel);

		ODAggregatorLayer older = createLayer(model);
		older.loadStyle(new Group("style"));
		// A fresh layer starts with the label off, so this shows that a style lacking the entry
		// leaves that setting as it was.
		assertFalse(older.getDisplaySettingsData().showRelationLabel);
	}
}
