package com.welrania.via.queries.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModelImpl;
import com.welrania.via.queries.VehicleQueryObject;

import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Vehicle queries against a vehicles layer built on the test network and trips.
 */
public class VehicleQueryTest {

	@Test
	void clickedVehicleIsIdentifiedAndTheViewFollowsIt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		TestNetwork.addLayer(s.model, network);
		// v1 drives 12 from 100 to 200 and 23, (1000,0) to (1000,1000), from 200 to 300; v2 drives later
		EventsDataset events = TestNetwork.trips(s.model, dir, 100, 1000);
		// The datasets are passed under the keys "Network" and "Events" that the "vehicles" layer
		// factory reads.
		VehiclesLayer layer = (VehiclesLayer) DataLoading.layerFactory(s.model, "vehicles")
				.createLayer(Map.of("Network", network, "Events", events));
		// the vehicle symbols are not drawn: in a JVM with earlier set-ups their default painter
		// may belong to another model and not be drawable here
		((AbstractLayer) layer).setActive(false);
		s.model.addLayer(layer);
		// The events are loaded only after the layer is added. The wait lets the background
		// loading finish before positions are queried.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// This collects every result added from here on, so the follower that "Follow Vehicle"
		// creates can be picked up below.
		List<QueryResult> added = new ArrayList<>();
		((QueryResultsModelImpl) s.model.queryResults()).addRecentQueryResultChangeListener(e -> added.add(e.queryResult));

		// as the vehicles layer's query button: a click at 250 half way along link 23
		s.model.timeModel().jumpToTime(250);
		// Link 23 is driven from 200 to 300, so at 250 v1 is half way along it, at (1000, 500).
		QueryResult tracks = new VehicleQuery(layer, s.model).doQuery(new Position(0, 0, 1010, 490));
		assertEquals("Tracks of vehicle v1", tracks.getName());

		// "Follow Vehicle" in its panel, then "Keep vehicle centered" in the follower's panel
		JPanel panel = tracks.createSettingsPanel();
		// invokeAndWait returns only after the click has run on the event thread, so the follower
		// has been added by the next line.
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(panel, JButton.class, b -> "Follow Vehicle".equals(b.getText())).doClick());
		// The assertion below expects the first result added since the listener was registered to
		// be the follower.
		QueryResult follower = added.get(0);
		assertEquals("Follow Vehicle v1", follower.getName());
		JPanel followerPanel = follower.createSettingsPanel();
		// The predicate accepts any combo box, so the first one found is set. Its index 1 is taken
		// as "Keep vehicle centered".
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(followerPanel, JComboBox.class, c -> true).setSelectedIndex(1));
		s.model.queryResults().setActiveStatus(follower, true);

		// at 280 v1 is at (1000, 800)
		s.model.timeModel().jumpToTime(280);
		// Each try asks for a redraw, then checks that the visible centre lies within 5 units of
		// (1000, 800). From 200 to 300 along link 23, 280 gives 0.8 * 1000.
		ViaTestSteps.await(() -> {
			s.model.requestRedraw();
			Rectangle2D view = s.model.getView().getVisibleRect();
			return Math.abs(view.getCenterX() - 1000) < 5 && Math.abs(view.getCenterY() - 800) < 5;
		});
	}

	@Test
	void replacedVehiclesLayerLeavesOneFollowVehicleAction(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		TestNetwork.addLayer(s.model, network);
		EventsDataset events = TestNetwork.trips(s.model, dir, 100);
		// Two vehicles layers are added in turn. The first is removed before the second is added.
		for (int i = 0; i < 2; i++) {
			AbstractLayer layer = DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events));
			layer.setActive(false);
			s.model.addLayer(layer);
			ViaBackgroundWorker.waitUntilFinished();
			if (i == 0) {
				s.model.removeLayer(layer);
			}
		}

		// the actions the query menu of a vehicle offers
		List<String> actions = new ArrayList<>();
		// A query on vehicle v1 must offer "Follow Vehicle" once, not once per vehicles layer ever
		// added.
		for (QueryObjectAction action : s.model.getQueryManager().getActionsForObject(new VehicleQueryObject("Vehicle v1", null))) {
			actions.add(action.getActionName());
		}
		// The message lists all action names when the count is wrong.
		assertEquals(1, Collections.frequency(actions, "Follow Vehicle"), actions.toString());
	}
}
