package com.welrania.via.extensions.xyPlotter.layer;

import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaView;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XY points drawn with a chart, as the setup dialog's "Charts" part sets it.
 */
class XyChartTest {

	/**
	 * Compared with getRGB, which returns ARGB, so the alpha byte must be ff for an exact match.
	 */
	private static final int RED = 0xffff0000;

	@TempDir
	Path dir;

	private ViaTestSetup s;

	@AfterEach
	void closeView() {
		// Each test assigns s first thing, because this disposes that setup's painter.
		s.view.getPainter().dispose();
	}

	/** the points of the CSV text in points.csv, on an XY layer that has them */
	private XyLayer loadPoints(String csv) throws Exception {
		Path file = dir.resolve("points.csv");
		Files.writeString(file, csv);
		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		// The layer is added only after the dataset reports a version, so it is built from loaded
		// points.
		await(() -> xy.getDataVersion() >= 0);
		XyLayer layer = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		// A first point in the display cache means the layer has been built once.
		await(() -> layer.getPoint(0, 0) != null);
		return layer;
	}

	/** rebuilds the display cache as the setup dialog's apply does, and waits for the new one */
	private static void rebuild(XyLayer layer) throws InterruptedException {
		long before = layer.getUpdateCounter();
		await(() -> {
			// Rebuild is asked for only while the counter is unchanged, so polling does not start
			// a new rebuild on every round.
			if (layer.getUpdateCounter() == before) {
				layer.rebuildDisplayCache();
			}
			return layer.getUpdateCounter() > before;
		});
	}

	/** The absolute bars of a layer whose values are all negative hang from a baseline above the point, centred on it. */
	@Test
	void absoluteBarOfNegativeValuesIsCentredOnThePoint() throws Exception {
		s = new ViaTestSetup();
		XyLayer layer = loadPoints("x,y,v\n200,200,-10\n100,100,-5\n");

		XyDisplaySettingsData settings = layer.displaySettingsData;
		settings.showSymbol = false;
		settings.showChart = true;
		settings.chartOptionGroup.optionFixed = ChartPainterOptions.getOptionFinder().getOption("absolute bar");
		settings.chartSizeGroup.floatFixed = 4;
		settings.chartColorGroup.attributeSettings.add(new AttributesGroup.ChartAttributeData(
				layer.attributes().getAttributeByName("v").getUUID(), "v", true, RED));
		rebuild(layer);

		ViaView view = s.model.getView();
		view.zoomTo(0f, 0f, 400f, 400f);
		BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
		// Screen position of the point at 200/200 after the zoom. Screen y grows downward, so y +
		// 10 is below the point.
		int x = (int) Math.round(view.modelToScreenX(200, 200));
		int y = (int) Math.round(view.modelToScreenY(200, 200));
		// the bar reaches from the baseline above the point down below it
		assertEquals(RED, image.getRGB(x, y + 10));
	}

	/** A chart that also names an attribute the data lacks (a style from other data) is built with the attributes the data has, in their colours. */
	@Test
	void chartAttributeTheDataLacksIsLeftOut() throws Exception {
		s = new ViaTestSetup();
		XyLayer layer = loadPoints("x,y,v\n200,200,10\n100,100,5\n");

		XyDisplaySettingsData settings = layer.displaySettingsData;
		settings.showChart = true;
		// "w" is no attribute of the data and has no UUID, so its name stands in as the id.
		settings.chartColorGroup.attributeSettings.add(new AttributesGroup.ChartAttributeData("w", "w", true, 0xff0000ff));
		settings.chartColorGroup.attributeSettings.add(new AttributesGroup.ChartAttributeData(
				layer.attributes().getAttributeByName("v").getUUID(), "v", true, RED));
		rebuild(layer);

		await(() -> layer.getPoint(0, 0) != null);
		// Only v's red is left. The blue of w must not appear, not even as a second entry.
		assertArrayEquals(new int[] { RED }, layer.getPoint(0, 0).chartColors);
	}
}
