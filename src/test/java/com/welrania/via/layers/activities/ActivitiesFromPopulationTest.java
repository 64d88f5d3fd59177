package com.welrania.via.layers.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.Activity;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The activities layer made from a population by its registered factory reads the selected plans
 * when its data is loaded, placing activities at their coordinates or at their facility.
 */
class ActivitiesFromPopulationTest {

	@Test
	void selectedPlanGivesTheAgentsActivities(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="200" y="100"><activity type="shop"/></facility>
				</facilities>
				""", FacilitiesDataset.class);
		// The unselected plan at (900, 900) must be ignored; only the selected plan counts.
		MatsimPopulationDataset population = DataLoading.load(s.model, dir.resolve("plans.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/population_v6.dtd">
				<population>
				<person id="p1">
					<plan selected="no"><activity type="home" x="900" y="900"/></plan>
					<plan selected="yes">
						<activity type="home" x="100" y="100" end_time="08:00:00"/>
						<leg mode="walk" trav_time="00:30:00"/>
						<activity type="shop" facility="f1" max_dur="01:00:00"/>
					</plan>
				</person>
				</population>
				""", MatsimPopulationDataset.class);
		loadActivitiesLayer(s, Map.of("Population", population, "Facilities", facilities));

		// Home ends at 08:00 (28800 s), the 30 min walk arrives at 30600 s, and max_dur ends shop
		// at 34200 s; 32000 s lies inside shop.
		Activity shop = s.scenario.agents().get(Id.create("p1")).getActivity(32000);
		assertEquals("shop", shop.getActivityType());
		assertEquals(30600, shop.getStartTime());
		assertEquals(34200, shop.getEndTime());
		// The shop activity has no coordinates, so x and y come from facility f1 at (200, 100).
		assertEquals(200, shop.getX());
		assertEquals(100, shop.getY());
	}

	/**
	 * Inside a leg that starts (or ends) after 32768 s, "Last leg mode" gives the leg before it and
	 * "Next leg mode" the leg after it, not the leg itself.
	 */
	@Test
	void legModesAroundALateLegAreThoseOfTheLegsBeforeAndAfter(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		MatsimPopulationDataset population = DataLoading.load(s.model, dir.resolve("plans.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE population SYSTEM "http://www.matsim.org/files/dtd/population_v6.dtd">
				<population>
				<person id="p1">
					<plan selected="yes">
						<activity type="home" x="100" y="100" end_time="08:00:00"/>
						<leg mode="walk" trav_time="00:30:00"/>
						<activity type="shop" x="200" y="100" max_dur="01:00:00"/>
						<leg mode="car" trav_time="00:30:00"/>
						<activity type="work" x="300" y="100" max_dur="01:00:00"/>
						<leg mode="bike" trav_time="00:30:00"/>
						<activity type="home" x="100" y="100"/>
					</plan>
				</person>
				</population>
				""", MatsimPopulationDataset.class);
		// No facilities are given here because every activity has its own coordinates.
		loadActivitiesLayer(s, Map.of("Population", population));

		// the car leg runs from 09:30 to 10:00 (34200 s to 36000 s)
		DiscreteAttribute lastLeg = (DiscreteAttribute) s.scenario.agents().getAttributes().getAttributeByName("Last leg mode");
		DiscreteAttribute nextLeg = (DiscreteAttribute) s.scenario.agents().getAttributes().getAttributeByName("Next leg mode");
		// 35000 s lies inside the car leg, so neither attribute may answer "car".
		assertEquals("walk", lastLeg.getValue(Id.create("p1"), 35000));
		assertEquals("bike", nextLeg.getValue(Id.create("p1"), 35000));
	}

	/**
	 * A layer made by the registered factory from the given data, loaded as when the user presses
	 * its "Load Data" button, until agent p1 is read.
	 */
	private static void loadActivitiesLayer(ViaTestSetup s, Map<String, Dataset> data) throws Exception {
		// The cast gives access to the settings panel and its "Load Data" panel.
		ActivitiesLayerImpl layer = (ActivitiesLayerImpl) DataLoading.layerFactory(s.model, "activities_fromPopulation")
				.createLayer(data);
		s.model.addLayer(layer);
		// Swing components are touched on the event thread; the loading itself goes on in the
		// background.
		SwingUtilities.invokeAndWait(layer.settingsPanel.dataLoadPanel::startLoading);
		// Both p1 and the extent must be there before the remaining background work is awaited.
		ViaTestSteps.await(() -> s.scenario.agents().get(Id.create("p1")) != null && layer.getExtent() != null);
		ViaBackgroundWorker.waitUntilFinished();
	}
}
