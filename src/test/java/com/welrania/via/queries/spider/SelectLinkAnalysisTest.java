/*
 * Tests the spider analyses. "Select Link Analysis" on link 23 is checked through its per-hour
 * link counts and through a redraw after the count type changes. "Select Facility Analysis" on
 * facility f1 is checked through the agent group it creates for an hour or for the current moment.
 * Each case builds its network, events and layers, drains the background worker, and fetches the
 * analysis from the query actions of a link or facility object. Events come from trip(), or from
 * inline XML in the facility cases.
 */
package com.welrania.via.queries.spider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.facilities.FacilityObject;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SelectLinkAnalysisTest {

	/**
	 * trip() builds the XML events for one vehicle: it enters traffic at start on the first link,
	 * moves to each further link 100 s later, and leaves traffic 100 s after its last entry. For
	 * example, trip("v1", 100, "12", "23", "34") enters 12 at 100, moves to 23 at 200 and to 34 at
	 * 300, and leaves at 400.
	 */
	private static String trip(String vehicle, double start, String... links) {
		// The person id is "p" followed by the vehicle id.
		StringBuilder events = new StringBuilder("<event time=\"" + start + "\" type=\"vehicle enters traffic\" person=\"p"
				+ vehicle + "\" link=\"" + links[0] + "\" vehicle=\"" + vehicle + "\" networkMode=\"car\" relativePosition=\"1.0\"/>\n");
		double t = start;
		for (int i = 1; i < links.length; i++) {
			t += 100;
			events.append("<event time=\"" + t + "\" type=\"left link\" link=\"" + links[i - 1] + "\" vehicle=\"" + vehicle + "\"/>\n"
					+ "<event time=\"" + t + "\" type=\"entered link\" link=\"" + links[i] + "\" vehicle=\"" + vehicle + "\"/>\n");
		}
		// t + 100 is the exit time. With a single link, t stays at start, so the vehicle leaves
		// 100 s after entering.
		return events + "<event time=\"" + (t + 100) + "\" type=\"vehicle leaves traffic\" person=\"p" + vehicle + "\" link=\""
				+ links[links.length - 1] + "\" vehicle=\"" + vehicle + "\" networkMode=\"car\" relativePosition=\"1.0\"/>\n";
	}

	/** "Select Link Analysis" from the actions of link 23 */
	private static SpiderDrawer selectLinkAnalysisOf23(ViaTestSetup s, NetworkLayerImpl layer) {
		NetworkLinkObject link = new NetworkLinkObject("Link 23", layer, layer.getLink(Id.create("23")));
		SpiderDrawer spider = null;
		// The loop keeps the last matching action's result, cast to SpiderDrawer; if no action
		// matches, the method returns null.
		for (QueryObjectAction a : s.model.getQueryManager().getActionsForObject(link)) {
			if ("Select Link Analysis".equals(a.getActionName())) {
				spider = (SpiderDrawer) a.doAction(link);
			}
		}
		return spider;
	}

	/**
	 * The test network with facility f1, where p1 arrives at 08:30 and p2 at p2Arrives, in an agents
	 * and a facilities layer; the time jumped to now, then "Select Facility Analysis" from the actions
	 * of f1.
	 */
	private static SpiderDrawer facilityAnalysisOfF1(ViaTestSetup s, Path dir, double p2Arrives, float now) throws Exception {
		NetworkDataset network = TestNetwork.load(s.model, dir);
		TestNetwork.addLayer(s.model, network);
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities><facility id="f1" x="1000" y="1000"><activity type="shop"/></facility></facilities>
				""", FacilitiesDataset.class);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="30600.0" type="actstart" person="p1" link="23" facility="f1" actType="shop"/>
				<event time="%s" type="actstart" person="p2" link="23" facility="f1" actType="shop"/>
				</events>
				""".formatted(p2Arrives), EventsDataset.class);
		// The agents layer is added over the network and events before the events are loaded, and
		// the facilities layer is added afterwards. The worker is drained before the time jump and
		// the action lookup.
		s.model.addLayer(DataLoading.layerFactory(s.model, "agents").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		FacilitiesLayerImpl layer = (FacilitiesLayerImpl) DataLoading.layerFactory(s.model, "facilities")
				.createLayer(Map.of("Facilities", facilities, "Network", network));
		s.model.addLayer(layer);
		ViaBackgroundWorker.waitUntilFinished();
		// The current time sets the analysis hour, or the "now" moment when timebinSize is 0.
		s.model.timeModel().jumpToTime(now);

		FacilityObject f1 = new FacilityObject(facilities.getFacilities().getFacility(Id.create("f1")), layer);
		SpiderDrawer spider = null;
		for (QueryObjectAction a : s.model.getQueryManager().getActionsForObject(f1)) {
			if ("Select Facility Analysis".equals(a.getActionName())) {
				spider = (SpiderDrawer) a.doAction(f1);
			}
		}
		return spider;
	}

	/** "Create Agent Group" in the spider's settings, the proposed name taken: the group made */
	private static IdSet agentGroupCreated(ViaTestSetup s, SpiderDrawer spider) throws Exception {
		TestDialogs.click(spider.createSettingsPanel(), "Create Agent Group");
		// A one-element array lets the await lambda store the dialog it finds.
		JDialog[] question = new JDialog[1];
		// The check waits for a showing JDialog whose JOptionPane carries the message "Create
		// Agent Group".
		ViaTestSteps.await(() -> (question[0] = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
				&& TestDialogs.find((JDialog) w, JOptionPane.class, o -> "Create Agent Group".equals(o.getMessage())) != null)
				.map(JDialog.class::cast).findFirst().orElse(null)) != null);
		// OK accepts the proposed name.
		TestDialogs.click(question[0], "OK");
		ViaTestSteps.await(() -> !s.model.registry().findAll(IdSet.class).isEmpty());
		// Only one IdSet is created in each test, so the first one registered is that group.
		return s.model.registry().findAll(IdSet.class).iterator().next();
	}

	@Test
	void linksAreCountedForTheVehiclesOnTheSelectedLinkInTheHour(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="3" x="2000" y="0"/>
					<node id="4" x="3000" y="0"/>
				</nodes>
				<links>
					<link id="12" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="23" from="2" to="3" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="34" from="3" to="4" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""");
		// v1 passes 23 in the first hour and goes on to 34, v2 passes 23 in the second hour
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"),
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n" + trip("v1", 100, "12", "23", "34")
						+ trip("v2", 5000, "12", "23") + "</events>\n", EventsDataset.class);
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", layer.getNetworkDataset(), "Events", events)));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		// v1 is on 23 from 200 to 300 and then enters 34; v2 is on 23 from 5100 to 5200 and ends
		// there.
		SpiderDrawer spider = selectLinkAnalysisOf23(s, layer);
		// the links entered by the vehicles that were on 23 in the hour of the given time
		assertEquals(Map.of(Id.create("23"), 1, Id.create("34"), 1), spider.getSpiderLinks(150));
		// At 5050 the hour is 3600–7200. v2 is the only vehicle and never leaves 23.
		assertEquals(Map.of(Id.create("23"), 1), spider.getSpiderLinks(5050));
	}

	@Test
	void choosingAnotherCountTypeInTheFirstHourRedrawsTheSpiderWithTheNewCounts(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="3" x="2000" y="0"/>
					<node id="4" x="2000" y="1000"/>
				</nodes>
				<links>
					<link id="12" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="23" from="2" to="3" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="34" from="3" to="4" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""");
		// v1 passes 23 on its first leg and drives 23, 34 on its second
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"),
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n" + trip("v1", 100, "12", "23")
						+ trip("v1", 1000, "23", "34") + "</events>\n", EventsDataset.class);
		AbstractLayer vehicles = DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", layer.getNetworkDataset(), "Events", events));
		s.model.addLayer(vehicles);
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// the vehicles themselves are not drawn (their painter options are static)
		vehicles.setActive(false);
		// 150 falls in v1's first leg, which drives 12 and 23 only.
		s.model.timeModel().jumpToTime(150);

		SpiderDrawer spider = selectLinkAnalysisOf23(s, layer);
		// The spider is added and activated so the screenshots draw it.
		s.model.queryResults().addQueryResult(spider);
		s.model.queryResults().setActiveStatus(spider, true);
		// The zoom covers the whole network, including link 34 from (2000, 0) to (2000, 1000).
		s.model.getView().zoomTo(-200f, -200f, 2200f, 1200f);
		// The pixel is sampled at (2000, 500), the midpoint of link 34.
		int before = ViaTestSteps.pixelAt(ViaTestSteps.screenshot(s.model, dir.resolve("leg.png")), s.model.getView(), 2000, 500);

		// "# Vehicles, All Legs" adds the second leg's link 34
		JComboBox<?> type = TestDialogs.find(spider.createSettingsPanel(), JComboBox.class, c -> c.getItemCount() == 5
				&& "# Vehicles, Current Leg".equals(c.getItemAt(0)));
		// Index 1 is the "# Vehicles, All Legs" type named above.
		SwingUtilities.invokeAndWait(() -> type.setSelectedIndex(1));
		int after = ViaTestSteps.pixelAt(ViaTestSteps.screenshot(s.model, dir.resolve("all.png")), s.model.getView(), 2000, 500);
		assertNotEquals(before, after, "link 34 is not drawn as part of the spider");
	}

	@Test
	void agentGroupOfTheFacilityAnalysisHoldsTheAgentsArrivingInTheHour(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// p1 arrives at f1 at 08:30, p2 at 14:30
		SpiderDrawer spider = facilityAnalysisOfF1(s, dir, 52200, 8.75f * 3600);
		// "Create Agent Group" for the hour 08:00-09:00, its proposed name taken
		IdSet group = agentGroupCreated(s, spider);
		assertEquals("Agents in Facility f1 08:00-09:00", group.getName());
		// p1 arrives within that hour and p2 does not.
		assertEquals(List.of(true, false), List.of(group.containsId(Id.create("p1")), group.containsId(Id.create("p2"))));
	}

	@Test
	void agentGroupOfTheFacilityAnalysisNowHoldsTheAgentsArrivingNow(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// p1 arrives at f1 at 08:30, p2 at 08:40
		SpiderDrawer spider = facilityAnalysisOfF1(s, dir, 31200, 30600);
		// its style set to the time bin "now", then "Create Agent Group" at 08:30, its proposed name taken
		spider.timebinSize = 0;
		IdSet group = agentGroupCreated(s, spider);
		// The name carries the exact time rather than a range, and only p1 arrives at that moment.
		assertEquals("Agents in Facility f1 at 08:30:00", group.getName());
		assertEquals(List.of(true, false), List.of(group.containsId(Id.create("p1")), group.containsId(Id.create("p2"))));
	}
}
