/*
 * Loads two facilities and makes a layer through the factory registered as "facilities". f1, at
 * the origin, has home open all day and work open from 08:00 to 17:00. f2, a shop, stands at
 * (1000, 1000). The test applies the combined-type filter with "show when open" and jumps to
 * 10:00. It then renders until the pixel at f1 differs from a background pixel, up to 20
 * screenshots, and asserts that it does.
 */
package com.welrania.via.layers.facilities;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.facilities.FacilitiesDataset;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Facilities chosen by their combined activity types and shown only when open are drawn while
 * they are open.
 */
class FacilitiesOpenFilterTest {

	@Test
	void openFacilityOfAChosenCombinedTypeIsDrawn(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="0" y="0"><activity type="home"><opentime day="wk" start_time="00:00:00" end_time="24:00:00"/></activity>
				<activity type="work"><opentime day="wk" start_time="08:00:00" end_time="17:00:00"/></activity></facility>
				<facility id="f2" x="1000" y="1000"><activity type="shop"><opentime day="wk" start_time="08:00:00" end_time="17:00:00"/></activity></facility>
				</facilities>
				""", FacilitiesDataset.class);
		FacilitiesLayerImpl layer = (FacilitiesLayerImpl) DataLoading.layerFactory(s.model, "facilities")
				.createLayer(Map.of("Facilities", facilities));
		s.model.addLayer(layer);
		// The layer's background work must be done before the settings are changed and the view is
		// drawn.
		ViaBackgroundWorker.waitUntilFinished();

		// as the setup dialog applies "combined activity types" (all chosen) and "show when open"
		layer.displaySettingsData.showWhenOpen = true;
		layer.setFilterType(FacilitiesDisplaySettingsData.FilterType.COMBINED);
		// 10 × 3600 = 36000 s, which is 10:00. That is inside home's 00:00–24:00 and work's
		// 08:00–17:00, so f1 is open.
		s.model.timeModel().jumpToTime(10 * 3600);
		s.model.getView().zoomOut();
		// Both start at 0 so the loop runs at least once; it stops as soon as drawing has reached
		// f1.
		int background = 0;
		int home = 0;
		for (int i = 0; i < 20 && home == background; i++) {
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("shot" + i + ".png"));
			// (500, 500) lies between f1 at (0, 0) and f2 at (1000, 1000), away from both, so it
			// stands for the background.
			background = ViaTestSteps.pixelAt(image, s.model.getView(), 500, 500);
			home = ViaTestSteps.pixelAt(image, s.model.getView(), 0, 0);
		}
		assertNotEquals(background, home, "the open home/work facility is not drawn");
	}
}
