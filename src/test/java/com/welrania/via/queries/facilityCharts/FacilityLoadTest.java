package com.welrania.via.queries.facilityCharts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registered facility load analysis counts the agents at a facility per time bin, up to the
 * bin of the latest activity end.
 */
class FacilityLoadTest {

	@Test
	void loadAfterMidnightIsChartedToTheLastBin(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		Facility f1 = shopperAfterMidnight(s, dir);
		FacilitiesAnalysis load = s.model.registry().findAll(FacilitiesAnalysis.class).stream()
				.filter(a -> a.getName().equals("Facility Load")).findFirst().orElseThrow();
		JTable[] table = new JTable[1];
		// as the facility charts window shows the analysis and hands it the chosen facility
		SwingUtilities.invokeAndWait(() -> {
			table[0] = TestDialogs.find(load.getAnalysisPanel(), JTable.class, t -> true);
			// The panel is built before update, as the window does it, so the update fills the
			// table found above.
			load.update(new Facility[] { f1 }, new String[] { "shop" }, false, new String[0]);
		});

		// p1 shops from 23:00 to 25:10: the last row, after title rows, is the bin from 25:00
		int last = table[0].getRowCount() - 1;
		assertEquals("25:00:00", table[0].getValueAt(last, 0));
		// p1 is still at f1 in that bin, so it counts one agent.
		assertEquals(1, table[0].getValueAt(last, 1));
	}

	@Test
	void binSizeChosenBeforeAFacilityIsChartedIsUsedForIt(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		Facility f1 = shopperAfterMidnight(s, dir);
		FacilitiesAnalysis load = s.model.registry().findAll(FacilitiesAnalysis.class).stream()
				.filter(a -> a.getName().equals("Facility Load")).findFirst().orElseThrow();
		JTable[] table = new JTable[1];
		// the panel is shown and 60 min chosen before any facility is handed to the analysis
		SwingUtilities.invokeAndWait(() -> {
			table[0] = TestDialogs.find(load.getAnalysisPanel(), JTable.class, t -> true);
			// The combo with five items is the bin size chooser; choosing before the first update
			// checks that the update keeps the choice.
			TestDialogs.find(load.getAnalysisPanel(), JComboBox.class, c -> c.getItemCount() == 5).setSelectedItem("60 min");
			load.update(new Facility[] { f1 }, new String[] { "shop" }, false, new String[0]);
		});

		// p1 shops from 23:00 to 25:10: the hours 23, 24 and 25
		int last = table[0].getRowCount() - 1;
		// With 60 min bins, 23:00 to 25:10 ends in the hour from 25:00, which follows the hour
		// from 24:00.
		assertEquals("24:00:00", table[0].getValueAt(last - 1, 0));
		assertEquals("25:00:00", table[0].getValueAt(last, 0));
	}

	/**
	 * Facility f1 on the test network, where p1 shops from 23:00 to 25:10, its events loaded for an
	 * agents layer.
	 */
	private static Facility shopperAfterMidnight(ViaTestSetup s, Path dir) throws Exception {
		NetworkDataset network = TestNetwork.load(s.model, dir);
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="1000" y="1000"><activity type="shop"/></facility>
				</facilities>
				""", FacilitiesDataset.class);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="82800.0" type="actstart" person="p1" link="23" facility="f1" actType="shop"/>
				<event time="90600.0" type="actend" person="p1" link="23" facility="f1" actType="shop"/>
				</events>
				""", EventsDataset.class);
		s.model.addLayer(DataLoading.layerFactory(s.model, "agents").createLayer(Map.of("Network", network, "Events", events)));
		// The events are loaded only after the agents layer is added; the wait lets that loading
		// end before the analysis reads it.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		return facilities.getFacilities().getFacility(Id.create("f1"));
	}
}
