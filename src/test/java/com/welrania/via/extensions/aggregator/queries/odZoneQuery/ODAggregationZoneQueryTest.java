/*
 * Sets up a model with the aggregator extensions and a single registered trip. It creates the OD
 * layer through the factory keyed "odAggregator" and waits until the layer holds two zones. It
 * then drives the zone query's settings panel as a user would: untick both relation directions,
 * set the border width to 5 and the colour to blue. A query at a position is displayed into a
 * TestDrawer, and the last stroke colour and weight recorded must equal those settings.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.aggregator.AggregatorPlugin;
import com.welrania.via.extensions.aggregator.TestDrawer;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.queries.Position;
import com.welrania.utils.swing.colors.ColorButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/**
 * The OD layer's zone query ("OD Aggregation Zone Details"), with the settings panel the query
 * tool shows for it.
 */
class ODAggregationZoneQueryTest {

	@Test
	void queriedZoneIsOutlinedWithTheMainZoneBorderColourAndWidth() throws Exception {
		ViaModel model = new ViaModelImpl(600, 400, new Preferences());
		for (ViaExtension extension : new AggregatorPlugin().getExtensions()) {
			extension.init(model);
		}
		// one trip from square (0,0) to square (1,0)
		model.registry().register(new OneTrip());
		ODAggregatorLayer layer = null;
		// Keeps the last factory with the key; if there were none, layer would stay null and the
		// wait below would fail.
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			if ("odAggregator".equals(factory.getKey())) {
				layer = (ODAggregatorLayer) factory.createLayer(Collections.emptyMap());
			}
		}
		// The lambda below needs an effectively final variable, and layer is reassigned in the
		// loop.
		ODAggregatorLayer od = layer;
		// Polls until the layer has built its zones, before querying.
		ViaTestSteps.await(() -> od.getZones().size() == 2);

		ODAggregationZoneQuery query = new ODAggregationZoneQuery(model, od);
		JPanel panel = query.getSettingsPanel();
		// the main zone's border alone: relations off, border 5 wide and blue
		TestDialogs.find(panel, JCheckBox.class, c -> "Outgoing".equals(c.getText())).doClick();
		TestDialogs.find(panel, JCheckBox.class, c -> "Incoming".equals(c.getText())).doClick();
		// Any spinner matches, so this relies on the width spinner being the one found.
		TestDialogs.find(panel, JSpinner.class, s -> true).setValue(5.0);
		ColorButton colour = TestDialogs.find(panel, ColorButton.class, b -> true);
		// ARGB opaque blue.
		colour.setColor(0xFF0000FF);
		// The listeners are called by hand with an ACTION_PERFORMED event, as a button press would
		// call them, so whatever the panel does on a colour choice runs.
		for (ActionListener l : colour.getActionListeners()) {
			l.actionPerformed(new ActionEvent(colour, ActionEvent.ACTION_PERFORMED, null));
		}

		TestDrawer drawer = new TestDrawer();
		query.doQuery(new Position(0, 0, 100, 100)).display(drawer, 0);
		// The last stroke set is checked, since strokes set earlier in the display call may belong
		// to other drawing.
		assertEquals(0xFF0000FF, drawer.strokes.get(drawer.strokes.size() - 1));
		assertEquals(5f, drawer.strokeWeights.get(drawer.strokeWeights.size() - 1));
	}

	/**
	 * Serves as both the provider and its single relation: getRelations returns this object alone,
	 * size is 1 and there are no attributes.
	 */
	private static class OneTrip implements RelationDataProvider, RelationData {
		@Override
		public String getName() {
			return "Trips";
		}

		@Override
		public String[] getAttributeNames() {
			return new String[0];
		}

		@Override
		public Class<?>[] getAttributeTypes() {
			return new Class<?>[0];
		}

		@Override
		public long getDataVersion() {
			return 1;
		}

		@Override
		public Iterable<? extends RelationData> getRelations() {
			return List.of(this);
		}

		@Override
		public long size() {
			return 1;
		}

		@Override
		public Object getAttribute(int index) {
			// No attribute names exist, so no index has a value.
			return null;
		}

		@Override
		public double getFromX() {
			return 100;
		}

		@Override
		public double getFromY() {
			return 100;
		}

		@Override
		public double getToX() {
			return 700;
		}

		@Override
		public double getToY() {
			return 100;
		}
	}
}
