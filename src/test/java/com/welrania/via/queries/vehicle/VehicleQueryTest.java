package com.welrania.via.queries.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultsModelImpl;
import com.welrania.via.queries.VehicleQueryObject;
import com.welrania.via.queries.VehicleSelector;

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

public class VehicleQueryTest {

	@Test
	void clickedVehicleIsIdentifiedAndTheViewFollowsIt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// v1 drives 12 from 100 to 200 and 23, (1000,0) to (1000,1000), from 200 to 300; v2 drives later
		VehiclesLayer layer = vehiclesLayer(s, dir, 1000);
		List<QueryResult> added = new ArrayList<>();
		((QueryResultsModelImpl) s.model.queryResults()).addRecentQueryResultChangeListener(e -> added.add(e.queryResult));

		// as the vehicles layer's query button: a click at 250 half way along link 23
		s.model.timeModel().jumpToTime(250);
		QueryResult tracks = new VehicleQuery(layer, s.model).doQuery(new Position(0, 0, 1010, 490));
		assertEquals("Tracks of vehicle v1", tracks.getName());

		// "Follow Vehicle" in its panel, then "Keep vehicle centered" in the follower's panel
		JPanel panel = tracks.createSettingsPanel();
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(panel, JButton.class, b -> "Follow Vehicle".equals(b.getText())).doClick());
		QueryResult follower = added.get(0);
		assertEquals("Follow Vehicle v1", follower.getName());
		JPanel followerPanel = follower.createSettingsPanel();
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(followerPanel, JComboBox.class, c -> true).setSelectedIndex(1));
		s.model.queryResults().setActiveStatus(follower, true);

		// at 280 v1 is at (1000, 800)
		s.model.timeModel().jumpToTime(280);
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
		for (QueryObjectAction action : s.model.getQueryManager().getActionsForObject(new VehicleQueryObject("Vehicle v1", null))) {
			actions.add(action.getActionName());
		}
		assertEquals(1, Collections.frequency(actions, "Follow Vehicle"), actions.toString());
	}

	@Test
	void aBoxReducesTheVehicleSelection(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// at 275 v1 is on link 23 at (1000,750) and v2 at (1000,250)
		VehiclesLayer layer = vehiclesLayer(s, dir, 150);
		Scenario scenario = layer.getScenario();
		VehicleSelector selector = new VehicleSelector(scenario, s.model);
		s.model.timeModel().jumpToTime(275);

		// a click selects all, a box around v1 keeps v1 only, then a box around v2 leaves none
		selector.doQuery(new Position(0, 0, 0, 0));
		selector.doQuery(new Position(0, 0, 900, 600), new Position(0, 0, 1100, 900));
		assertTrue(scenario.vehicleTracks().values().stream().anyMatch(v -> v.selected && v.getId().toString().equals("v1")));
		assertEquals(1, scenario.vehicleTracks().values().stream().filter(v -> v.selected).count());
		selector.doQuery(new Position(0, 0, 900, 100), new Position(0, 0, 1100, 400));
		assertFalse(scenario.vehicleTracks().values().stream().anyMatch(v -> v.selected));
	}

	/** A vehicles layer, not drawn, over the test network and trips of v1 at 100 and v2 at the given time. */
	private static VehiclesLayer vehiclesLayer(ViaTestSetup s, Path dir, int secondDeparture) throws Exception {
		NetworkDataset network = TestNetwork.load(s.model, dir);
		TestNetwork.addLayer(s.model, network);
		EventsDataset events = TestNetwork.trips(s.model, dir, 100, secondDeparture);
		VehiclesLayer layer = (VehiclesLayer) DataLoading.layerFactory(s.model, "vehicles")
				.createLayer(Map.of("Network", network, "Events", events));
		// the vehicle symbols are not drawn: in a JVM with earlier set-ups their default painter
		// may belong to another model and not be drawable here
		((AbstractLayer) layer).setActive(false);
		s.model.addLayer(layer);
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		return layer;
	}
}
