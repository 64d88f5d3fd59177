package com.welrania.via.queries.agentPlan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agents layer's query finds the agent nearest a click at the current time and lists its plan,
 * built from the events, with the times of its activities and legs.
 */
class AgentPlanQueryTest {

	/** p1 is at home until 01:00, drives to work, works until 23:53:20 and walks home. */
	private static ViaTestSetup loadDay(Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = DataLoading.straightLinksAB(s.model, dir);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), DataLoading.carToWork(3600, """
				<event time="86000.0" type="actend" person="p1" link="b" actType="work"/>
				<event time="86000.0" type="departure" person="p1" link="b" legMode="walk"/>
				<event time="87000.0" type="arrival" person="p1" link="a" legMode="walk"/>
				<event time="87000.0" type="actstart" person="p1" link="a" actType="home"/>
				"""), EventsDataset.class);
		s.model.addLayer(DataLoading.layerFactory(s.model, "network").createLayer(Map.of("Network", network)));
		s.model.addLayer(DataLoading.layerFactory(s.model, "agents").createLayer(Map.of("Network", network, "Events", events)));
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		// The events are loaded once all three layers exist, and the background work is awaited
		// before any query.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		return s;
	}

	@Test
	void clickedAgentShowsItsPlan(@TempDir Path dir) throws Exception {
		ViaTestSetup s = loadDay(dir);

		// at 86500 p1 walks half way from work (2000, 0) to home (1000, 0)
		s.model.timeModel().jumpToTime(86500);
		// Half way along the walk from 2000 to 1000 is 1500; the click at 1450 is nearest p1.
		QueryResult plan = new AgentPlanQuery(s.model).doQuery(new Position(0, 0, 1450, 0));
		assertEquals("Plan of Agent p1", plan.getName());

		List<String> rows = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The plan table is the one whose first column holds Booleans; the attributes table
			// has Strings there.
			JTable table = TestDialogs.find(plan.createSettingsPanel(), JTable.class, t -> t.getColumnClass(0) == Boolean.class);
			for (int i = 0; i < table.getRowCount(); i++) {
				// Each cell of the second column renders a panel of two labels: what the entry is
				// and its time span.
				JPanel cell = (JPanel) table.getCellRenderer(i, 1).getTableCellRendererComponent(table, table.getValueAt(i, 1), false, false, i, 1);
				rows.add(((JLabel) cell.getComponent(0)).getText() + " / " + ((JLabel) cell.getComponent(1)).getText());
			}
		});
		// Times go past 24 hours instead of wrapping: 87000 s reads 24:10:00 and 86000 s 23:53:20;
		// the first activity has no start and the last no end, so one side of their spans is
		// empty.
		assertEquals(List.of("Activity: home /  – 01:00:00", "Leg: car, using vehicle v1 / 01:00:00 – 01:03:20",
				"Activity: work / 01:03:20 – 23:53:20", "Leg: walk / 23:53:20 – 24:10:00", "Activity: home / 24:10:00 – "), rows);

		// back home, in the last activity of the day, which has no end
		s.model.timeModel().jumpToTime(90000);
		// At 90000 p1 is still found at home, though that last activity has no end.
		assertEquals("Plan of Agent p1", new AgentPlanQuery(s.model).doQuery(new Position(0, 0, 1000, 0)).getName());
	}

	@Test
	void agentInItsFirstActivityHasTheNextActivityAsNextActivityType(@TempDir Path dir) throws Exception {
		ViaTestSetup s = loadDay(dir);
		// at 00:30 p1 is still at home, the first activity of its day, which has no start
		s.model.timeModel().jumpToTime(1800);
		QueryResult plan = new AgentPlanQuery(s.model).doQuery(new Position(0, 0, 1000, 0));
		Object[] next = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			JTable attributes = TestDialogs.find(plan.createSettingsPanel(), JTable.class, t -> t.getColumnClass(0) == String.class);
			for (int i = 0; i < attributes.getRowCount(); i++) {
				if ("Next activity type".equals(attributes.getValueAt(i, 0))) {
					next[0] = attributes.getValueAt(i, 1);
				}
			}
		});
		// In the first activity, which has no start, the next activity type is still that of the
		// following activity.
		assertEquals("work", next[0]);
	}

	@Test
	void planOfAnAgentDrivingIsDrawnOnceTheNetworkLayerIsRemoved(@TempDir Path dir) throws Exception {
		ViaTestSetup s = loadDay(dir);
		// at 01:02:30 p1 drives v1 half way along link b
		s.model.timeModel().jumpToTime(3750);
		QueryResult plan = new AgentPlanQuery(s.model).doQuery(new Position(0, 0, 1500, 0));
		// The plan is added and made active, so it is among what the view draws.
		s.model.queryResults().addQueryResult(plan);
		s.model.queryResults().setActiveStatus(plan, true);
		// The network layer is removed after the query, so drawing the plan must not need it.
		s.model.removeLayer(s.scenario.getNetworkLayer());
		// the vehicles themselves are not drawn (their painter options are static)
		s.scenario.getVehiclesLayer().setActive(false);

		// frames of the view are still drawn, the plan among them
		ViaTestSteps.screenshot(s.model, dir.resolve("plan.png"));
	}
}
