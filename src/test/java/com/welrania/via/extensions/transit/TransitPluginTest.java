/*
 * Builds one shared transit scenario in a JUnit temporary directory before all tests, then checks
 * four things. The schedule layer draws every stop, and a route appears only once a route-details
 * result from the query menu is active. The plug-in offers JavaScript examples, and a saved and
 * reopened project lists the driver attribute once. All tests share the scenario's model, so state
 * one test adds, such as a query result or an OS helper, stays for later tests; every open window
 * is disposed after the last test.
 */
package com.welrania.via.extensions.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.transit.queries.transitLine.TransitRouteAction;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.scripting.ScriptExampleProvider;
import com.welrania.via.scripting.ScriptingLanguage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transit plug-in joined as the program joins it: the schedule opened through the registered
 * creator, its layer created by the registered factory and drawn into the view.
 */
class TransitPluginTest {

	@TempDir
	static Path dir;

	static TransitTestScenario s;

	@BeforeAll
	static void load() throws Exception {
		// Loaded once for the whole class rather than per test.
		s = TransitTestScenario.load(dir);
	}

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void scheduleLayerDrawsStopsAndTheRouteQueryDrawsTheRoute() throws Exception {
		assertEquals(5, s.schedule.getNumberOfFacilities());
		assertEquals(2, s.schedule.getNumberOfTransitLines());

		BufferedImage image = s.render(dir);
		// Alpha is masked off because hasColourNear compares only the low 24 bits of each pixel.
		int blue = Color.BLUE.getRGB() & 0xffffff;
		int yellow = 0xffff00;
		for (String id : new String[] { "A", "B", "T", "C", "D" }) {
			double x = s.stop(id).getCoord().getX();
			double y = s.stop(id).getCoord().getY();
			// A radius of 2 pixels allows for rounding in the model-to-screen conversion.
			assertTrue(hasColourNear(image, s.screenX(x, y), s.screenY(x, y), blue, 2), "stop " + id + " drawn");
		}
		// (1500, 0) lies halfway between A and B on route 1e, so no yellow there shows that no
		// route is drawn before a query.
		assertFalse(hasColourNear(image, s.screenX(1500, 0), s.screenY(1500, 0), yellow, 6));

		// the route details of line 1, as picked from the query menu of a route and shown in the history
		QueryResult details = s.doAction(s.routeObject("1", "1e"), TransitRouteAction.class);
		// The result has to be both in the query history and active before the layer draws the
		// route.
		s.model.getQueryManager().addResult(details);
		s.model.queryResults().setActiveStatus(details, true);

		image = s.render(dir);
		assertTrue(hasColourNear(image, s.screenX(1500, 0), s.screenY(1500, 0), yellow, 6), "route 1e drawn");
		// (6000, 4500) lies between C and D on route 2n, which was not queried, so only the chosen
		// route is drawn.
		assertFalse(hasColourNear(image, s.screenX(6000, 4500), s.screenY(6000, 4500), yellow, 6), "route 2n not drawn");
	}

	@Test
	void scriptingExamplesAreOffered() {
		boolean found = false;
		for (ScriptExampleProvider provider : s.model.registry().findAll(ScriptExampleProvider.class)) {
			if (provider instanceof TransitScriptingExamples) {
				assertFalse(provider.getExamples(ScriptingLanguage.JavaScript).isEmpty());
				found = true;
			}
		}
		assertTrue(found);
	}

	/** The layer's "[PT] Is transit driver" agent attribute is its own, not saved as agent data. */
	@Test
	void reopenedProjectHasTheDriverAttributeOnce() throws Exception {
		// Registers a helper only when none is present, so the shared model never gets a second
		// one.
		if (s.model.registry().find(OSHelper.class) == null) {
			s.model.registry().register(new LinuxHelper(), OSHelper.class);
		}
		File file = dir.resolve("transit.via").toFile();
		// Waits for the save to finish, up to the given limit of 20000.
		new ViaFileImpl(file.getAbsolutePath(), null).saveModel(s.model).join(20000);
		// A fresh model rather than the shared one, so the check sees only what the file restores
		// plus the plug-in's own extensions.
		ViaModelImpl opened = new ViaTestSetup().model;
		opened.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension e : new TransitPlugin().getExtensions()) {
			e.init(opened);
		}
		new ViaFileImpl(file, null).loadModel(opened).join(20000);
		// The exact list with its order: the agent id attribute, then the layer's own driver
		// attribute a single time.
		assertEquals(List.of("Agent Id", "[PT] Is transit driver"), opened.getDataManager().getDataSet(ScenarioDataset.class)
				.getScenario().agents().getAttributes().getAttributes().stream().map(Attribute::getName).toList());
	}

	/**
	 * Scans the square of side 2 * radius + 1 around (cx, cy), skipping pixels outside the image,
	 * and returns at the first match; radius 2 checks up to 25 pixels.
	 */
	static boolean hasColourNear(BufferedImage image, int cx, int cy, int rgb, int radius) {
		for (int x = cx - radius; x <= cx + radius; x++) {
			for (int y = cy - radius; y <= cy + radius; y++) {
				if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
						&& (image.getRGB(x, y) & 0xffffff) == rgb) {
					return true;
				}
			}
		}
		return false;
	}
}
