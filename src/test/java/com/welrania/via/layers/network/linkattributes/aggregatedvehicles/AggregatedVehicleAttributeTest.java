/*
 * Tests the aggregated vehicle link attribute in two ways. The first test drives the real setup:
 * it loads the test network and a short event log, adds a vehicles layer and waits for background
 * loading. It then creates one attribute per PointInTime value through the factory's settings
 * panel and compares their counts at time 200. The second test builds AggregatedData directly from
 * sparse per-slot values and checks that minimum and maximum are taken over a bin rather than
 * summed, including after a save and load through the factory.
 */
package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AggregatedVehicleAttributeTest {

	@Test
	void leaveCountsAreTheEnterCountsShiftedByOneLink(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, network);
		// v1 departs on 12 (no enter event), enters 23 at 200 and arrives at 300
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="100.0" type="departure" person="p1" link="12" legMode="car"/>
				<event time="100.0" type="PersonEntersVehicle" person="p1" vehicle="v1"/>
				<event time="100.0" type="vehicle enters traffic" person="p1" link="12" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="200.0" type="left link" link="12" vehicle="v1"/>
				<event time="200.0" type="entered link" link="23" vehicle="v1"/>
				<event time="300.0" type="vehicle leaves traffic" person="p1" link="23" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="300.0" type="PersonLeavesVehicle" person="p1" vehicle="v1"/>
				<event time="300.0" type="arrival" person="p1" link="23" legMode="car"/>
				</events>
				""", EventsDataset.class);
		// The vehicles layer is added before the events are loaded, and the test waits for
		// background work so that counts exist before any attribute is created.
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		// the factory's panel in the network's link attribute setup, counting on enter and on leave;
		// the window shows the loading indicator
		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		ViaWindow window = TestWindow.open(s);
		try {
			// Each pass builds a fresh settings panel, picks one PointInTime in the combo box
			// whose first item is of that type, and names the attribute after the enum constant,
			// which is how the lookups below find LINK_ENTER and LINK_LEAVE.
			for (PointInTime pit : PointInTime.values()) {
				JPanel panel = layer.getLinkAttributeFactory("network:aggregatedvehicles").getSettingsPanel(manager);
				// Swing components are changed on the event dispatch thread.
				SwingUtilities.invokeAndWait(() -> {
					TestDialogs.find(panel, JComboBox.class, c -> c.getItemAt(0) instanceof PointInTime).setSelectedItem(pit);
					TestDialogs.find(panel, JTextField.class, t -> true).setText(pit.name());
				});
				TestDialogs.click(panel, "Create Attribute");
				// Creating the attribute finishes asynchronously, so the test polls until the
				// manager knows the name.
				ViaTestSteps.await(() -> manager.getAttributeByName(pit.name()) != null);
			}
		} finally {
			// The window is disposed even when a step fails.
			TestWindow.dispose(window);
		}

		NumericLinkAttribute enter = (NumericLinkAttribute) manager.getAttributeByName("LINK_ENTER");
		NumericLinkAttribute leave = (NumericLinkAttribute) manager.getAttributeByName("LINK_LEAVE");
		// At 200, v1 leaves 12 and enters 23. Link 12 has no enter count, because the vehicle only
		// departed there, while 23 has one. Leaving is counted on 12.
		assertEquals(0, enter.getValue(Id.create("12"), 200), 1e-9);
		assertEquals(1, enter.getValue(Id.create("23"), 200), 1e-9);
		assertEquals(1, leave.getValue(Id.create("12"), 200), 1e-9);
		assertEquals(0, leave.getValue(Id.create("23"), 200), 1e-9);
	}

	@Test
	void minimaAndMaximaAreNotSummedOverTheSlotsOfABin() throws Exception {
		// link 1 has 5 and 3 in the first two 5-minute slots and 9 in slot 20; link 2 has nothing
		Id link = Id.create("1");
		SparseDoubleArray slots = new SparseDoubleArray();
		slots.set(0, 5);
		slots.set(1, 3);
		slots.set(20, 9);
		// Minimum over a 15-minute bin at 0 covers slots 0 to 2, giving min(5,3)=3. Over ALL it is
		// min(5,3,9)=3, where a sum would give 17. Time 2000 falls in slots 6 to 8, which hold
		// nothing, and link 2 has no slots, so both yield NaN.
		AggregatedData min = new AggregatedData(Map.of(link, slots), null, 0, 6000, Double.NaN, AggregationType.MINIMUM);
		assertEquals(3, min.getValue(link, 0, TimeBinSize.MINUTES_15), 1e-9);
		assertEquals(3, min.getValue(link, 0, TimeBinSize.ALL), 1e-9);
		assertEquals(Double.NaN, min.getValue(link, 2000, TimeBinSize.MINUTES_15));
		assertEquals(Double.NaN, min.getValue(Id.create("2"), 0, TimeBinSize.MINUTES_15));

		// a maximum stays one when saved and loaded again
		AggregatedVehicleAttributeFactory factory = new AggregatedVehicleAttributeFactory();
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		factory.save(new AggregatedVehicleAttribute(factory, "u", "max",
				new AggregatedData(Map.of(link, slots), null, 0, 6000, Double.NaN, AggregationType.MAXIMUM)), new DataOutputStream(saved), List.of(link));
		AggregatedVehicleAttribute max = (AggregatedVehicleAttribute) factory.load(null,
				new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), List.of(link), "max", "u");
		// Over ALL, a maximum that survived the round trip is 9. A sum would be 17.
		max.setTimeBinSize(TimeBinSize.ALL);
		assertEquals(9, max.getValue(link, 0), 1e-9);
	}
}
