/*
 * Loads four XY points with an id, a time and a heading from a CSV file before each test, and
 * switches the layer to time dependent display keyed on "time". Each test then adds its own
 * settings, rebuilds the display cache and checks the time range, the symbol angles or a query's
 * name. Settings are written straight into the layer's display settings and take effect only
 * through rebuild, which the tests call after changing them.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.query.identifier.XyIdentificator;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.queries.Position;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XY points with a time attribute, shown time dependent as the layer's "Trajectories" options set
 * it, with and without grouping them by an id.
 */
class XyLayerTimeTest {

	@TempDir
	Path dir;

	private ViaTestSetup s;
	private XyLayer layer;

	@BeforeEach
	void loadPointsWithTime() throws Exception {
		s = new ViaTestSetup();
		Path file = dir.resolve("tracks.csv");
		// Two points each for ids a and b, at times 0 and 10, so the layer's time range comes out
		// as 0 to 10.
		Files.writeString(file, "id,time,x,y,heading\na,0,100,100,90\na,10,200,100,90\nb,0,100,300,45\nb,10,100,200,45\n");
		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		await(() -> xy.getDataVersion() >= 0);
		layer = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		// Waits for the first point so the layer has finished its first build before its settings
		// are changed.
		await(() -> layer.getPoint(0, 0) != null);

		layer.displaySettingsData.isTimeDependent = true;
		layer.displaySettingsData.startTimeAttributeName = "time";
	}

	@AfterEach
	void closeView() {
		s.view.getPainter().dispose();
	}

	/** rebuilds the display cache as the setup dialog's apply does, and waits for the new one */
	private void rebuild() throws InterruptedException {
		long before = layer.getUpdateCounter();
		await(() -> {
			// Asks for a rebuild again on each poll as long as the counter has not moved, and
			// stops asking once it has; the point check keeps the test from reading the cache
			// before it is filled.
			if (layer.getUpdateCounter() == before) {
				layer.rebuildDisplayCache();
			}
			return layer.getUpdateCounter() > before && layer.getPoint(0, 0) != null;
		});
	}

	@Test
	void trajectoriesTurnSymbolsByAnAttributeInTheChosenClockDirection() throws Exception {
		XyDisplaySettingsData settings = layer.displaySettingsData;
		settings.isGrouping = true;
		settings.groupAttributeName = "id";
		settings.symbolRotationGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		settings.symbolRotationGroup.attributeAttributeName = "heading";
		settings.symbolRotationSettings.clockDirectionType = XyDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE;
		rebuild();

		assertEquals(0, layer.getMinTime());
		assertEquals(10, layer.getMaxTime());
		// The asserted angles are the two headings, 90 and 45, negated and in radians: -π/2 and
		// -π/4.
		assertEquals(-Math.PI / 2, layer.getPoint(0, 5).angle, 1e-5);
		assertEquals(-Math.PI / 4, layer.getPoint(1, 5).angle, 1e-5);
	}

	/** Points with start times only, not grouped, give the layer the time range of their start times. */
	@Test
	void pointsWithoutEndTimesSpanTheirStartTimes() throws Exception {
		rebuild();

		assertEquals(0, layer.getMinTime());
		assertEquals(10, layer.getMaxTime());
	}

	@Test
	void queriedPointWithTimeButWithoutGroupIsNamedByItsPosition() throws Exception {
		rebuild();

		XyIdentificator query = new XyIdentificator(s.model, layer);
		// The query position lies 10 units from the point at 200/100, and without grouping the
		// name is built from that point's coordinates.
		assertEquals("XY 200/100", query.doQuery(new Position(0, 0, 190, 110)).getName());
	}
}
