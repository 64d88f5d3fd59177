/*
 * Tests the "Link Volumes" action that a vehicles layer offers for a network link. Two trips are
 * loaded over the test network, and the action is looked up among the query actions for link 12
 * and run on the Swing thread. The test then reads the first two columns of the table in the chart
 * window it opens. Each row is expected to count the vehicles leaving the link within one
 * 15-minute bin.
 */
package com.welrania.via.queries.linkvolumes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObjectAction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LinkVolumesActionTest {

	@Test
	void chartWindowCountsTheVehiclesLeavingTheLinkPerTimeBin(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, network);
		// v1 leaves link 12 at 200 (minute 3), v2 at 1100 (minute 18)
		EventsDataset events = TestNetwork.trips(s.model, dir, 100, 1000);
		// The vehicles layer built over the network and events is what contributes the "Link
		// Volumes" action; without it the loop below finds no match.
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		// The events are loaded only after the layer is added, and the background worker is
		// drained so that the link counts exist before the action runs.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		// the action the vehicles layer offers for a link, chosen from the link's query button
		NetworkLinkObject link = new NetworkLinkObject("Link 12", layer, layer.getLink(Id.create("12")));
		// If several actions share the name, the last one wins; if none does, linkVolumes stays
		// null and the invokeAndWait call fails.
		QueryObjectAction action = null;
		for (QueryObjectAction a : s.model.getQueryManager().getActionsForObject(link)) {
			if ("Link Volumes".equals(a.getActionName())) {
				action = a;
			}
		}
		// This is an effectively final copy, so the lambda below can capture the chosen action.
		QueryObjectAction linkVolumes = action;
		SwingUtilities.invokeAndWait(() -> linkVolumes.doAction(link));
		ChartInfoWindow window = TestDialogs.showing(ChartInfoWindow.class);
		List<String> rows = new ArrayList<>();
		try {
			// Table access runs on the event dispatch thread, and the finally block disposes the
			// window even if the table lookup fails.
			SwingUtilities.invokeAndWait(() -> {
				JTable table = TestDialogs.find(window.getContentPane(), JTable.class, t -> true);
				for (int row = 0; row < table.getRowCount(); row++) {
					rows.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 1));
				}
			});
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
		assertEquals("Link Volumes 12", window.getTitle());
		// v1 leaves at 200 s, which falls in the bin starting 00:00:00 (0–900 s). v2 leaves at
		// 1100 s, which falls in the bin starting 00:15:00 (900–1800 s). Each bin holds one
		// vehicle.
		assertEquals(List.of("00:00:00 1.0", "00:15:00 1.0"), rows);
	}
}
