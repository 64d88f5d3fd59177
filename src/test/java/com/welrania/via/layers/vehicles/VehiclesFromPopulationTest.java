/*
 * Loads a straight three-link network and a one-person population, builds a
 * "vehicles_fromPopulation" layer over them, and starts its data loading as the settings panel's
 * button would. It then waits until person p1's track holds two trips. Each trip is flattened into
 * a string of mode, start and end time, and each link with its enter time in seconds, and the
 * result is compared with the expected trips.
 */
package com.welrania.via.layers.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.gui.DataLoadPanel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Vehicles - from Population" layer turns the network routes of the selected plan into vehicle
 * trips, timed between the activities and spread over the links by their free-speed travel times.
 */
class VehiclesFromPopulationTest {

	@Test
	void routesOfTheSelectedPlanBecomeTrips(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Links a, b and c are each 1000 long, with free speeds 20, 10 and 20, which gives
		// free-speed travel times of 50 s, 100 s and 50 s.
		NetworkDataset network = DataLoading.load(s.model, dir.resolve("network.xml"), DataLoading.network("""
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="3" x="2000" y="0"/>
					<node id="4" x="3000" y="0"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
					<link id="b" from="2" to="3" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="c" from="3" to="4" length="1000" freespeed="20" capacity="1000" permlanes="1" modes="car"/>
				</links>
				"""), NetworkDataset.class);
		// The plan marked selected="no", with its single 06:00 activity, adds no trip; only the
		// selected plan's two car legs are expected.
		MatsimPopulationDataset population = DataLoading.load(s.model, dir.resolve("plans.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/population_v6.dtd">
				<population>
				<person id="p1">
					<plan selected="no">
						<activity type="home" link="a" x="1000" y="0" end_time="06:00:00"/>
					</plan>
					<plan selected="yes">
						<activity type="home" link="a" x="1000" y="0" end_time="08:00:00"/>
						<leg mode="car"><route type="links" start_link="a" end_link="c">a b c</route></leg>
						<activity type="work" link="c" x="3000" y="0" start_time="08:05:00" end_time="23:58:00"/>
						<leg mode="car"><route type="links" start_link="c" end_link="a">c b a</route></leg>
						<activity type="home" link="a" x="1000" y="0"/>
					</plan>
				</person>
				</population>
				""", MatsimPopulationDataset.class);
		VehiclesLayerImpl layer = (VehiclesLayerImpl) DataLoading.layerFactory(s.model, "vehicles_fromPopulation")
				.createLayer(Map.of("Network", network, "Population", population));
		s.model.addLayer(layer);

		// the user presses the layer's "Load Data" button
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(layer.getSettingsPanel(), DataLoadPanel.class, p -> true).startLoading());
		// Loading runs away from the test thread, so this polls until p1's track exists and holds
		// both trips.
		ViaTestSteps.await(() -> s.scenario.vehicleTracks().get(Id.create("p1")) != null
				&& s.scenario.vehicleTracks().get(Id.create("p1")).getTrips().size() == 2);

		// to work: b and c take 100 s and 50 s at free speed, stretched to the planned 300 s;
		// back home over midnight: no planned arrival, so at free speed (b 100 s, a 50 s)
		List<String> trips = new ArrayList<>();
		// Trip one leaves at 08:00 (28800). Its start link a is not listed. The free-speed times,
		// b 100 s and c 50 s, total 150 s and are stretched by 2 to fill the 300 s until the 08:05
		// arrival, so c is entered at 28800 + 200 = 29000. Trip two leaves at 23:58 (86280).
		for (VehicleTrack.Trip trip : s.scenario.vehicleTracks().get(Id.create("p1")).getTrips()) {
			StringBuilder links = new StringBuilder();
			VehicleTrack.LinkIterator li = trip.getLinksIterator();
			while (li.hasNext()) {
				// next() only moves the iterator; link() and linkEnterTime() then read the link it
				// now stands on.
				li.next();
				links.append(' ').append(li.link().getId()).append('@').append(li.linkEnterTime());
			}
			trips.add(trip.getMode() + " " + trip.getStartTime() + "-" + trip.getEndTime() + links);
		}
		assertEquals(List.of("car 28800.0-29100.0 b@28800.0 c@29000.0", "car 86280.0-86430.0 b@86280.0 a@86380.0"), trips);
	}
}
