/*
 * Each test joins the car counts plug-in to a fresh setup and opens the network and counts
 * resources next to this class. It waits for link "b" of the network layer, then adds the counts
 * layer through the "counts_car" factory. The first test checks the loaded station data and
 * renders a screenshot, in which the two stations must show the colours of a daily-volume mapping.
 * The second test drags a rectangle query over both stations and expects one row each. The third
 * saves the project, opens it in a second setup and finds the north station there with a small
 * rectangle query. Each view's painter is disposed in finally.
 */
package com.welrania.via.extensions.carcounts.layer;

import static com.welrania.via.ViaTestSteps.await;
import static com.welrania.via.ViaTestSteps.pixelAt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaView;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.carcounts.CarCountsPlugin;
import com.welrania.via.extensions.carcounts.queries.CountsQuery;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.queries.Position;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The car counts plug-in joined as {@code Via.loadPlugins} joins it: a counts file opens through
 * the registered creator and the layer from the registered factory draws its stations.
 */
class CarCountsLayerTest {

	/**
	 * ARGB opaque green and opaque blue, compared with screenshot pixels.
	 */
	private static final int GREEN = 0xff00ff00;
	private static final int BLUE = 0xff0000ff;

	@Test
	void countsFileLoadsAndLayerDrawsStationsColouredByDailyVolume(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		try {
			Path networkFile = Path.of(CarCountsLayerTest.class.getResource("network.xml").toURI());
			Path countsFile = Path.of(CarCountsLayerTest.class.getResource("counts.xml").toURI());
			Dataset network = ViaTestSteps.open(s.model, networkFile);
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			await(() -> networkLayer.getLink(Id.create("b")) != null);
			Dataset counts = ViaTestSteps.open(s.model, countsFile);
			CarCountsLayer layer = (CarCountsLayer) ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", counts, "Network", network));

			// Count data is keyed by link id; the station on link "b" is "north", with 60 vehicles
			// counted at hour index 1.
			CarCountsLayer.CountStationData north = layer.getCountData().get(Id.create("b"));
			assertEquals("north", north.name);
			assertEquals(60, north.realVolumes.get(1), 0);

			// stations as symbols, coloured by their daily counted volume, as the setup dialog sets it
			CarCountsDisplaySettingsData settings = layer.getCarCountsDisplaySettingsData();
			settings.showSymbols = true;
			settings.symbolOptionGroup.type = SelectorGroup.PropertyType.FIXED;
			// Daily counted volume 100 maps to green and 1000 to blue.
			NumericColorMapping colours = new NumericColorMapping();
			colours.addColor(100, GREEN);
			colours.addColor(1000, BLUE);
			// The same name is used as the mapping's key and as the mapping attribute.
			settings.symbolColorGroup.colorMappings.put("Daily Real Volumes", colours);
			settings.symbolColorGroup.mappingAttributeName = "Daily Real Volumes";

			ViaView view = s.model.getView();
			// This frames 0 to 400 in x and y, which holds both stations.
			view.zoomTo(0f, 0f, 400f, 400f);
			// The view is rendered, written to the temp file and returned as an image.
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
			// pixelAt maps a model coordinate through the view to an image pixel: the north
			// station at (300, 300) is green and the station at (100, 100) is blue.
			assertEquals(GREEN, pixelAt(image, view, 300, 300));
			assertEquals(BLUE, pixelAt(image, view, 100, 100));
		} finally {
			s.view.getPainter().dispose();
		}
	}

	@Test
	void rectangleQueryListsEachStationOnce() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		try {
			Dataset network = ViaTestSteps.open(s.model, Path.of(CarCountsLayerTest.class.getResource("network.xml").toURI()));
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			await(() -> networkLayer.getLink(Id.create("b")) != null);
			Dataset counts = ViaTestSteps.open(s.model, Path.of(CarCountsLayerTest.class.getResource("counts.xml").toURI()));
			CarCountsLayer layer = (CarCountsLayer) ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", counts, "Network", network));

			// getNearestCountLink returns null until the layer has been drawn, so the test
			// requests a redraw and polls for a result.
			s.model.requestRedraw();
			await(() -> layer.getNearestCountLink(0, 0) != null);
			// a rectangle dragged over both stations and their links, as the layer's query button queries
			JTable table = TestDialogs.find(new CountsQuery(s.model, layer).doQuery(new Position(0, 0, -10, -10), new Position(0, 0, 410, 410))
					.createSettingsPanel(), JTable.class, t -> true);
			// The rectangle also covers the stations' links, yet each station gives one row.
			assertEquals(2, table.getRowCount());
		} finally {
			s.view.getPainter().dispose();
		}
	}

	@Test
	void stationOfAReopenedProjectIsFoundByTheRectangleQuery(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		// A second setup, prepared the same way as s, receives the reopened project, so the counts
		// layer factory is registered there too.
		ViaTestSetup o = new ViaTestSetup();
		o.model.registry().register(new LinuxHelper(), OSHelper.class);
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(o.model);
		}
		try {
			Dataset network = ViaTestSteps.open(s.model, Path.of(CarCountsLayerTest.class.getResource("network.xml").toURI()));
			NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
			await(() -> networkLayer.getLink(Id.create("b")) != null);
			Dataset counts = ViaTestSteps.open(s.model, Path.of(CarCountsLayerTest.class.getResource("counts.xml").toURI()));
			ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", counts, "Network", network));
			// saved and opened again as ViaWindow saves and opens a project
			File file = dir.resolve("counts.via").toFile();
			// The save must finish before the file is loaded into the second model; each join
			// waits at most 20000.
			new ViaFileImpl(file.getAbsolutePath(), null).saveModel(s.model).join(20000);
			new ViaFileImpl(file, null).loadModel(o.model).join(20000);

			// The counts layer here is the one rebuilt from the saved file, not one added by the
			// test.
			CarCountsLayer layer = o.model.getAllLayers(CarCountsLayer.class).get(0);
			o.model.requestRedraw();
			await(() -> layer.getNearestCountLink(0, 0) != null);
			// a rectangle dragged around the north station's position, as the layer's query button queries
			assertEquals("north (Link: b)", new CountsQuery(o.model, layer).doQuery(new Position(0, 0, 290, 290), new Position(0, 0, 310, 310)).getName());
		} finally {
			// Both setups' painters are disposed, since both views were created.
			s.view.getPainter().dispose();
			o.view.getPainter().dispose();
		}
	}
}
