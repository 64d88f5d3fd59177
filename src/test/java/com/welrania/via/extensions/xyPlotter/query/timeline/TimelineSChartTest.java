/*
 * Builds three time-stamped points in code, two with id a and one without an id, puts them on an
 * XY layer and loads a style that turns on time dependence and grouping by id. Each test then
 * makes a timeline chart of the speed attribute, paints it into an image and counts the red
 * pixels, so a chart that draws none of its points fails.
 */
package com.welrania.via.extensions.xyPlotter.query.timeline;

import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.data.XyDatasetBuilder;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.io.config.Group;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The timeline ("Timeline Analysis" in the XY layer's settings) of time-dependent points grouped
 * by an id, where one point has no id, as a dataset built in code (XyDatasetBuilder) or read
 * back from a project can hold it.
 */
class TimelineSChartTest {

	private static final int RED = 0xffff0000;

	private ViaTestSetup s;
	private XyLayer layer;

	@BeforeEach
	void loadGroupedPointsWithTime() throws Exception {
		s = new ViaTestSetup();
		XyDatasetBuilder builder = new XyDatasetBuilder("tracks", s.model);
		builder.addStringAttribute("id");
		builder.addDoubleAttribute("time");
		builder.addDoubleAttribute("x");
		builder.addDoubleAttribute("y");
		builder.addDoubleAttribute("speed");
		// Values follow the order the attributes were added: id, time, x, y, speed; every speed is
		// 5, the single value the first test draws.
		builder.addPoint("a", 0.0, 100.0, 100.0, 5.0);
		builder.addPoint("a", 10.0, 200.0, 100.0, 5.0);
		// The point without an id, which both the grouping and the id filter have to get past.
		builder.addPoint(null, 0.0, 100.0, 300.0, 5.0);
		XyDataset xy = builder.finish();
		xy.addCoordinateInfo(new XyCoordinateInfo("xy", "xy", "x", "y", null, 2, 3));
		layer = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		await(() -> layer.getPoint(0, 0) != null);

		// as a loaded style sets the "Trajectories" options
		Group style = new Group("style");
		style.addParam("isTimeDependent", true);
		style.addParam("startTimeAttributeName", "time");
		style.addParam("isGrouping", true);
		style.addParam("groupAttributeName", "id");
		// Loads the style on each poll until the counter moves, then waits until the max time is
		// 10, the latest time of the points, which shows the style was applied.
		long before = layer.getUpdateCounter();
		await(() -> {
			if (layer.getUpdateCounter() == before) {
				layer.loadStyle(style);
			}
			return layer.getMaxTime() == 10;
		});
	}

	@AfterEach
	void closeView() {
		s.view.getPainter().dispose();
	}

	/** the speed chart, its points drawn large in red */
	private TimelineSChart speedChart(TimelineSettings settings) {
		settings.setAttribute((NumericAttribute) layer.attributes().getAttributeByName("speed"));
		settings.setPointColor(RED);
		settings.setPointSize(9);
		return new TimelineSChart(settings);
	}

	private static int redPixels(TimelineSChart chart) {
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		chart.paint(g, 300, 200);
		g.dispose();
		// The image starts fully transparent, so only pixels the chart paints in exactly the point
		// colour are counted.
		int red = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				red += image.getRGB(x, y) == RED ? 1 : 0;
			}
		}
		return red;
	}

	@Test
	void pointsOfOneEqualValueAreDrawn() {
		assertNotEquals(0, redPixels(speedChart(new TimelineSettings(layer))));
	}

	@Test
	void idFilterSkipsThePointWithoutAnId() {
		TimelineSettings settings = new TimelineSettings(layer);
		TimelineSChart chart = speedChart(settings);
		// The filter is set on the same settings object after the chart is made, and is in place
		// by the time the chart paints.
		settings.setIdFiltering(true);
		settings.setIdValue("a");
		assertNotEquals(0, redPixels(chart));
	}
}
