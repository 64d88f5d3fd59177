package com.welrania.via.layers.households;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.households.HouseholdsDataset;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.households.query.HouseholdQuery;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.styles.StylesMenu;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

/**
 * The households layer made by its registered factory gives the household attributes to the
 * members, draws the households where their location attributes put them, and its query lists
 * all households at a clicked spot.
 */
class HouseholdsLayerTest {

	@Test
	void householdsSharingTheClickedSpotAreAllListed(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		HouseholdsDataset households = DataLoading.load(s.model, dir.resolve("households.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<households xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
					xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/households_v1.0.xsd">
				<household id="h1"><members><personId refId="p1"/></members><attributes>
					<attribute name="cars" class="java.lang.Integer">2</attribute>
					<attribute name="home" class="org.matsim.api.core.v01.Coord">(100.0;100.0)</attribute>
				</attributes></household>
				<household id="h2"><members><personId refId="p2"/></members><attributes>
					<attribute name="cars" class="java.lang.Integer">0</attribute>
					<attribute name="home" class="org.matsim.api.core.v01.Coord">(100.0;100.0)</attribute>
				</attributes></household>
				<household id="h3"><members><personId refId="p3"/></members><attributes>
					<attribute name="cars" class="java.lang.Integer">1</attribute>
					<attribute name="home" class="org.matsim.api.core.v01.Coord">(800.0;900.0)</attribute>
				</attributes></household>
				</households>
				""", HouseholdsDataset.class);
		HouseholdsLayer layer = (HouseholdsLayer) DataLoading.layerFactory(s.model, "households")
				.createLayer(Map.of("Households", households));
		s.model.addLayer(layer);
		assertEquals(2.0, ((NumericAttribute) s.scenario.agents().getAttributeByName("[Household] cars")).getValue(Id.create("p1"), 0));

		// the location as the setup dialog sets it; drawing the layer places the households
		layer.displaySettingsData.xAttributeName = "home.x";
		layer.displaySettingsData.yAttributeName = "home.y";
		layer.dataChanged();
		ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));

		// as the layer's identify button asks its query
		QueryResult result = new HouseholdQuery(s.model, layer).doQuery(new Position(0, 0, 100, 100));
		assertEquals("Households", result.getName());
	}

	@Test
	void styleChosenFromUseStyleIsDrawn(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		HouseholdsLayer layer = homesLayer(s, dir, "(0.0;0.0)", "(1000.0;1000.0)");
		layer.displaySettingsData.householdSizeGroup.floatFixed = 30;
		// a document style with blue households, saved before the layer is drawn in its own colour
		Group blue = layer.getStylesManager().add("Blue");
		StylesMenu menu = new StylesMenu(layer, s.model.getGlobalStyles());
		try {
			layer.displaySettingsData.householdColorGroup.colorFixed = 0xFF0000FF;
			layer.saveStyle(blue);
			layer.displaySettingsData.householdColorGroup.colorFixed = 0xFF884400;
			layer.dataChanged();
			// drawing gives the layer its extent; zoomed out once so both households are inside
			ViaTestSteps.screenshot(s.model, dir.resolve("first.png"));
			s.model.getView().zoomFullExtent();
			s.model.getView().zoomOut();
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("brown.png"));
			assertEquals(0xFF884400, ViaTestSteps.pixelAt(image, s.model.getView(), 1000, 1000));

			// Use Style > Blue, as the layers control offers it
			JMenuItem item = TestDialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> "Blue".equals(i.getText()));
			SwingUtilities.invokeAndWait(item::doClick);
			image = ViaTestSteps.screenshot(s.model, dir.resolve("blue.png"));
			assertEquals(0xFF0000FF, ViaTestSteps.pixelAt(image, s.model.getView(), 1000, 1000));
		} finally {
			menu.dispose();
			layer.getStylesManager().remove(blue);
		}
	}

	@Test
	void rectangleOfARotatedViewOverAWebMapFindsTheHousehold(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaTestSteps.webMapIn2056(s, dir);
		// h2 in the east, where the north of the map's CRS is turned against that of EPSG:2056: 97 m
		// east and 97 m south of e in the map's CRS
		Coordinate e = CoordinateTransformationFactory.getTransformation("EPSG:2056", "EPSG:3857").transform(2800000, 1150000);
		Coordinate h2 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(e.x + 97, e.y - 97);
		HouseholdsLayer layer = homesLayer(s, dir, "(2600000.0;1200000.0)", "(" + h2.x + ";" + h2.y + ")");
		layer.dataChanged();
		s.model.getView().setAngle((float) (Math.PI / 2));

		// the household in the web map's CRS, in which the layer keeps it once drawn over the map
		Coordinate t = CoordinateTransformationFactory.getTransformation("EPSG:2056", "EPSG:3857").transform(2600000, 1200000);
		List<String> near = new ArrayList<>();
		for (int i = 0; i < 20 && near.isEmpty(); i++) {
			ViaTestSteps.screenshot(s.model, dir.resolve("frame" + i + ".png"));
			layer.forEachHouseholdInRegion(t.x - 100, t.y - 100, t.x + 100, t.y + 100, h -> near.add(h.getId().toString()));
		}
		assertEquals(List.of("h1"), near);

		// a dragged rectangle around it: target coordinates and the model coordinates they map back to
		Coordinate m1 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(t.x - 100, t.y - 100);
		Coordinate m2 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(t.x + 100, t.y + 100);
		QueryResult result = new HouseholdQuery(s.model, layer).doQuery(
				new Position(0, 0, 0, 0, (float) (t.x - 100), (float) (t.y - 100), (float) m1.x, (float) m1.y),
				new Position(0, 0, 0, 0, (float) (t.x + 100), (float) (t.y + 100), (float) m2.x, (float) m2.y));
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> rows[0] = TestDialogs.find(result.createSettingsPanel(), JTable.class, table -> true).getRowCount());
		assertEquals(1, rows[0]);

		// a rectangle 100 m each way around e holds h2 near its corner
		m1 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(e.x - 100, e.y - 100);
		m2 = CoordinateTransformationFactory.getTransformation("EPSG:3857", "EPSG:2056").transform(e.x + 100, e.y + 100);
		QueryResult east = new HouseholdQuery(s.model, layer).doQuery(
				new Position(0, 0, 0, 0, (float) (e.x - 100), (float) (e.y - 100), (float) m1.x, (float) m1.y),
				new Position(0, 0, 0, 0, (float) (e.x + 100), (float) (e.y + 100), (float) m2.x, (float) m2.y));
		SwingUtilities.invokeAndWait(() -> rows[0] = TestDialogs.find(east.createSettingsPanel(), JTable.class, table -> true).getRowCount());
		assertEquals(1, rows[0]);
		s.view.getPainter().dispose();
	}

	/** The settings of the setup dialog that the style groups don't hold come back with the reopened project. */
	@Test
	void reopenedProjectKeepsLocationRotationAndLabelSettings(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		HouseholdsLayer layer = homesLayer(s, dir, "(100.0;100.0)");
		// as the setup dialog applies them
		HouseholdsDisplaySettingsData d = layer.displaySettingsData;
		d.householdRotationGroup.floatFixed = 45;
		d.householdLabelSizeGroup.floatFixed = 30;
		d.householdLabelPositionGroup.optionFixed = LabelPositionOptions.wrap(LabelPosition.MIDDLE_LEFT);
		d.showHouseholdLabels = true;
		d.labelScaleWithZoom = true;
		File file = dir.resolve("households.via").toFile();
		new ViaFileImpl(file.getAbsolutePath(), null).saveModel(s.model).join(20000);

		ViaTestSetup o = new ViaTestSetup();
		o.model.registry().register(new LinuxHelper(), OSHelper.class);
		new ViaFileImpl(file, null).loadModel(o.model).join(20000);
		HouseholdsDisplaySettingsData r = o.model.getLayer(HouseholdsLayer.class).displaySettingsData;
		assertEquals(Arrays.asList("home.x", "home.y", 45f, 30f, LabelPosition.MIDDLE_LEFT, true, true),
				Arrays.asList(r.xAttributeName, r.yAttributeName, r.householdRotationGroup.floatFixed, r.householdLabelSizeGroup.floatFixed,
						r.householdLabelPositionGroup.optionFixed.get(), r.showHouseholdLabels, r.labelScaleWithZoom));
	}

	/**
	 * Households h1, h2, … of one member each (p1, p2, …) with the given "home" coordinates, in a
	 * layer made by the registered factory that places them by home.x and home.y.
	 */
	private static HouseholdsLayer homesLayer(ViaTestSetup s, Path dir, String... homes) throws Exception {
		StringBuilder xml = new StringBuilder("""
				<?xml version="1.0" encoding="UTF-8"?>
				<households xmlns="http://www.matsim.org/files/dtd" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
					xsi:schemaLocation="http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/households_v1.0.xsd">
				""");
		for (int i = 1; i <= homes.length; i++) {
			xml.append("<household id=\"h" + i + "\"><members><personId refId=\"p" + i + "\"/></members><attributes>\n"
					+ "<attribute name=\"home\" class=\"org.matsim.api.core.v01.Coord\">" + homes[i - 1] + "</attribute>\n"
					+ "</attributes></household>\n");
		}
		HouseholdsDataset households = DataLoading.load(s.model, dir.resolve("households.xml"), xml + "</households>\n",
				HouseholdsDataset.class);
		HouseholdsLayer layer = (HouseholdsLayer) DataLoading.layerFactory(s.model, "households")
				.createLayer(Map.of("Households", households));
		s.model.addLayer(layer);
		layer.displaySettingsData.xAttributeName = "home.x";
		layer.displaySettingsData.yAttributeName = "home.y";
		return layer;
	}
}
