/*
 * Checks that TransitAreaChartDisplayVisitor hands a stop area's chart to the chart painter at the
 * point the display transformation gives for that area. The test swaps in a painter that only
 * records where it is asked to draw and a transformation that shifts every point by a fixed
 * offset. It then gives the drawer an off-screen Java2D graphics, visits one area and compares the
 * recorded point.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.charts.painters.NoChartPainter;
import com.welrania.via.extensions.aggregator.TestDrawer;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.mapping.option.Option;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

import processing.awt.PGraphicsJava2D;
import processing.core.PGraphics;

class TransitAreaChartDisplayVisitorTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	/** A stop area's chart is drawn where the display transformation puts the area. */
	@Test
	void chartIsDrawnAtTheTransformedPosition(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		// Holds the x and y passed to displayChart; if the visitor never calls the painter they
		// stay 0, and the assertion fails.
		float[] drawnAt = new float[2];
		// Replaces the layer's fixed chart option, so the visitor's chart call lands in this
		// recorder and not in a real painter.
		s.layer.getDisplaySettingsData().chartOptionGroup.optionFixed = new Option<>(null, "Recording", new NoChartPainter() {
			@Override
			public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values,
					boolean outline, float angle, int baselineColor, ChartRange chartRange) {
				drawnAt[0] = x;
				drawnAt[1] = y;
			}
		});
		// Adds 100 to x and 200 to y, so the area at (3000, 0) is expected at (3100, 200).
		IdentityTransformation shifted = new IdentityTransformation() {
			@Override
			public void reproject(double x, double y, Coordinate result) {
				result.x = x + 100;
				result.y = y + 200;
			}
		};
		StopArea area = new StopArea();
		area.setX(3000);
		area.setY(0);

		TestDrawer drawer = new TestDrawer();
		// A non-primary 10 by 10 Java2D graphics is made the drawer's target and put in drawing
		// state with beginDraw before the visitor draws on it.
		PGraphics graphics = new PGraphicsJava2D();
		graphics.setParent(drawer.getPGraphics());
		graphics.setPrimary(false);
		graphics.setSize(10, 10);
		graphics.beginDraw();
		drawer.getPGraphics().g = graphics;

		new TransitAreaChartDisplayVisitor(drawer, s.layer, shifted, 25200).visit(area);
		assertArrayEquals(new float[] { 3100, 200 }, drawnAt);
	}
}
