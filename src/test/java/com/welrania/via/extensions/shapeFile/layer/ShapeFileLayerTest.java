/*
 * Exercises a shape file layer end to end. Files are written with the geotools writers, or as
 * GeoJSON text, into the temporary directory, opened through the model, and turned into a layer by
 * the "gis shapes" factory. Drawing tests take a first screenshot, wait for the layer's extent,
 * zoom to the model square 0..400 and scan pixels for the fixed colour. Attribute tests add a file
 * based numeric attribute keyed by an id column and read it back, some after the project is saved
 * and reopened in a fresh setup.
 */
package com.welrania.via.extensions.shapeFile.layer;

import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.geotools.PolygonFeatureCreator;
import com.welrania.utils.geotools.PolylineFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaView;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttribute;
import com.welrania.via.extensions.shapeFile.query.ShapeQuery;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

/**
 * A shape file layer as {@code Via.loadExtensions} joins it: the file loads through the registered
 * creator, the layer comes from the registered factory.
 */
class ShapeFileLayerTest {

	/**
	 * This is the opaque ARGB value getRGB returns, so pixels are compared with ==, and a pixel
	 * that is only partly green is not counted.
	 */
	private static final int GREEN = 0xff00ff00;

	@TempDir
	Path dir;

	private ViaTestSetup s;

	@AfterEach
	void closeView() {
		// Each test must assign s, or this hook throws a NullPointerException. Only the painter of
		// the setup current at the end is disposed here; the save and reopen helper disposes the
		// earlier one itself.
		s.view.getPainter().dispose();
	}

	/**
	 * Opens the file as the program does, waits for the first load (data version 0) so the layer
	 * is built on loaded shapes, and adds the layer with the data set under the key "GIS data".
	 */
	private ShapeFileLayer open(Path file) throws Exception {
		ShapeFileDataset ds = (ShapeFileDataset) ViaTestSteps.open(s.model, file);
		await(() -> ds.getDataVersion() >= 0);
		return (ShapeFileLayer) ViaTestSteps.addLayer(s.model, "gis shapes", Map.of("GIS data", (Dataset) ds));
	}

	/** two lines from (0, y) to (400, y), with the number of lanes 1 and 3 */
	private Path roads() throws Exception {
		// A LinkedHashMap keeps NAME before LANES, so the feature type gets its columns in that
		// order.
		Map<String, Class<?>> types = new LinkedHashMap<>();
		types.put("NAME", String.class);
		types.put("LANES", Integer.class);
		PolylineFeatureCreator creator = new PolylineFeatureCreator.Builder().setAttributes(types).create();
		Path shp = dir.resolve("roads.shp");
		ShapeFileWriter writer = new ShapeFileWriter(shp.toString(), creator.getFeatureType());
		writer.addFeature(creator.createPolyline(new Coordinate[] { new Coordinate(0, 100), new Coordinate(400, 100) },
				Map.of("NAME", "Main Street West", "LANES", 1), "r1"));
		writer.addFeature(creator.createPolyline(new Coordinate[] { new Coordinate(0, 300), new Coordinate(400, 300) },
				Map.of("NAME", "Ring", "LANES", 3), "r2"));
		writer.write();
		return shp;
	}

	/** The label of a line is drawn across the middle of the line. */
	@Test
	void lineLabelIsCentredOnTheMiddleOfTheLine() throws Exception {
		s = new ViaTestSetup();
		ShapeFileLayer layer = open(roads());
		layer.displaySettingsData.showLabel = true;
		layer.displaySettingsData.labelColorGroup.colorFixed = GREEN;
		layer.displaySettingsData.labelTextGroup.parts.add(new LabelPart("", "NAME", ""));
		// The display cache is rebuilt after the label settings are changed, so the frames are
		// drawn with the label.
		layer.rebuildDisplayCache();
		// the first frame finds the extent of the shapes
		ViaTestSteps.screenshot(s.model, dir.resolve("first.png"));
		await(() -> layer.getExtent() != null);
		ViaView view = s.model.getView();
		// Zooming comes after the wait, so the second screenshot is taken at this view.
		view.zoomTo(0f, 0f, 400f, 400f);
		BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));

		// Model point (200, 100) is the middle of the first road, "Main Street West". Its screen x
		// is where the label's centre should fall, and its screen y is the row at the centre of
		// the band of plus or minus 20 rows that is searched.
		int middle = (int) view.modelToScreenX(200, 100);
		int row = (int) view.modelToScreenY(200, 100);
		// The bounds start inverted so the first green pixel sets both; if no pixel is green, left
		// stays at MAX_VALUE and the assertion below fails.
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		for (int y = row - 20; y <= row + 20; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) == GREEN) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// The green span must reach more than 20 pixels past the middle on each side, so a dot or
		// a stray end of text does not pass. Its midpoint must then lie within 10 pixels of the
		// middle; for example, left 150 and right 250 give 200 for a middle of 200.
		assertTrue(left < middle - 20 && right > middle + 20, left + ".." + right + " around " + middle);
		assertEquals(middle, (left + right) / 2, 10);
	}

	/** A fixed width chosen after a width taken from an attribute is drawn as set, not scaled down. */
	@Test
	void fixedWidthChosenAfterAnAttributeWidthIsDrawnAsSet() throws Exception {
		s = new ViaTestSetup();
		ShapeFileLayer layer = open(roads());
		layer.displaySettingsData.lineColorGroup.colorFixed = GREEN;
		// the setup dialog keeps the attribute name of the earlier choice
		layer.displaySettingsData.lineWidthGroup.attributeAttributeName = "LANES";
		// Switching to FIXED after the attribute name is set leaves both values in the group, and
		// the line must be drawn with floatFixed alone.
		layer.displaySettingsData.lineWidthGroup.type = SelectorGroup.PropertyType.FIXED;
		layer.displaySettingsData.lineWidthGroup.floatFixed = 9;
		ViaTestSteps.screenshot(s.model, dir.resolve("first.png"));
		await(() -> layer.getExtent() != null);
		ViaView view = s.model.getView();
		view.zoomTo(0f, 0f, 400f, 400f);
		BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));

		// One pixel column through the middle of the first road is scanned over 41 rows, and the
		// fully green pixels in it are counted.
		int x = (int) view.modelToScreenX(200, 100);
		int row = (int) view.modelToScreenY(200, 100);
		int green = 0;
		for (int y = row - 20; y <= row + 20; y++) {
			if (image.getRGB(x, y) == GREEN) {
				green++;
			}
		}
		// width 9 at the layer's default scale of 0.5 (a width of 1 leaves no pixel fully green)
		assertTrue(green >= 3, green + " green pixels across the line");
	}

	/** Widths mapped from an attribute are listed in the legend of a line layer. */
	@Test
	void legendOfALineLayerListsTheMappedWidths() throws Exception {
		s = new ViaTestSetup();
		ShapeFileLayer layer = open(roads());
		ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
		await(() -> layer.getExtent() != null);
		// Lane counts 1 and 3 map to widths 2 and 6. The legend is expected to name the mapped
		// keys as floats, "1.0" and "3.0", together with the attribute name "LANES".
		NumericFloatMapping widths = new NumericFloatMapping();
		widths.addMapping(1, 2f);
		widths.addMapping(3, 6f);
		layer.displaySettingsData.lineWidthGroup.type = SelectorGroup.PropertyType.MAPPING;
		layer.displaySettingsData.lineWidthGroup.mappingAttributeName = "LANES";
		layer.displaySettingsData.lineWidthGroup.floatMappings.put("LANES", widths);
		// No frame is drawn after the rebuild, so the legend is read straight away from what the
		// rebuild produced.
		layer.rebuildDisplayCache();

		List<String> names = new ArrayList<>();
		for (ViaLegendGroup group : s.model.getLegend().getGroups()) {
			collectNames(group, names);
		}
		assertTrue(names.containsAll(List.of("LANES", "1.0", "3.0")), names.toString());
	}

	/**
	 * Walks the legend depth first, adding each entry's name before those of its children, so
	 * names at every level of nesting are searched by containsAll.
	 */
	private static void collectNames(ViaLegendEntry entry, List<String> names) {
		names.add(entry.getName());
		if (entry instanceof ViaLegendGroup) {
			for (ViaLegendEntry e : ((ViaLegendGroup) entry).getEntries()) {
				collectNames(e, names);
			}
		}
	}

	/** An attribute the user added to the layer is there again when the saved project is opened and drawn. */
	@Test
	void addedAttributeIsKeptWhenTheSavedProjectIsOpened() throws Exception {
		s = new ViaTestSetup();
		// The OS helper is registered here and again in the fresh setup of the save and reopen
		// helper, so both saving and opening run with an OS helper in the registry.
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		ShapeFileLayer layer = open(roads());
		// a value per road name, added as the Add… panel adds a file based attribute
		ObjectAttributes values = new ObjectAttributes();
		// Only "Ring" gets a value, so with NAME as the id attribute the second road has speed 50
		// after reopening.
		values.putAttribute("Ring", "speed", 50.0);
		// The id attribute is chosen before the attribute is added, so the values are matched
		// against road names.
		layer.setIdAttribute(layer.attributes().getAttributeByName("NAME"));
		layer.attributes().addAttribute(s.model.registry().find(FilebasedAttributeFactory.class).createNumericAttribute(values, "speed"));
		assertEquals(50.0, savedAndOpenedSpeedOfTheRing());
	}

	/** An added attribute keyed by a number column keeps its values when the saved project is opened. */
	@Test
	void attributeKeyedByANumberColumnKeepsItsValuesWhenTheSavedProjectIsOpened() throws Exception {
		s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		ShapeFileLayer layer = open(roads());
		// the lanes column is read as numbers (3.0); the file's ids are as written ("3")
		ObjectAttributes values = new ObjectAttributes();
		// The key "3" matches the second road only if its LANES value is turned into the text the
		// file holds, not into "3.0".
		values.putAttribute("3", "speed", 50.0);
		layer.setIdAttribute(layer.attributes().getAttributeByName("LANES"));
		layer.attributes().addAttribute(s.model.registry().find(FilebasedAttributeFactory.class).createNumericAttribute(values, "speed"));
		assertEquals(50.0, savedAndOpenedSpeedOfTheRing());
	}

	/** A road without the property that keys an added attribute has no value of that attribute. */
	@Test
	void roadWithoutTheIdPropertyHasNoValueOfTheAttributeKeyedByIt() throws Exception {
		s = new ViaTestSetup();
		Path file = dir.resolve("roads.geojson");
		Files.writeString(file, "{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"properties\":{\"lanes\":2,\"name\":\"A\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[10,0]]}},"
				+ "{\"type\":\"Feature\",\"properties\":{\"name\":\"B\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,5],[10,5]]}}]}");
		ShapeFileLayer layer = open(file);
		ObjectAttributes values = new ObjectAttributes();
		// The first feature has lanes 2 and so gets 50. The second has no lanes property and must
		// get NaN, not a value under some other key; assertEquals on doubles counts NaN as equal
		// to NaN.
		values.putAttribute("2", "speed", 50.0);
		layer.setIdAttribute(layer.attributes().getAttributeByName("lanes"));
		layer.attributes().addAttribute(s.model.registry().find(FilebasedAttributeFactory.class).createNumericAttribute(values, "speed"));
		NumericShapeAttribute speed = (NumericShapeAttribute) layer.attributes().getAttributeByName("speed");
		assertEquals(50.0, speed.getValue(layer.getShapes().getAllShapes().get(0), 0));
		assertEquals(Double.NaN, speed.getValue(layer.getShapes().getAllShapes().get(1), 0));
	}

	/** @return the attribute "speed" of the second road after the project is saved and opened again */
	private double savedAndOpenedSpeedOfTheRing() throws Exception {
		File file = dir.resolve("project.via").toFile();
		// Saving runs on its own thread; join waits up to 20 seconds, and isAlive tells a hung
		// save from a finished one.
		Thread saving = new ViaFileImpl(file.getAbsolutePath(), null).saveModel(s.model);
		saving.join(20000);
		assertFalse(saving.isAlive(), "saving did not end");
		// The first setup's painter is disposed before s is replaced, since the after-each hook
		// only reaches the last setup.
		s.view.getPainter().dispose();

		s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		Thread opening = new ViaFileImpl(file, null).loadModel(s.model);
		opening.join(20000);
		assertFalse(opening.isAlive(), "opening did not end");
		// Index 1 of the reopened model's layers is cast to the shape layer, so the project must
		// reopen with the shape layer in that place.
		ShapeFileLayer opened = (ShapeFileLayer) s.model.getLayers().get(1);
		// A frame is drawn and the extent awaited, so the shapes are loaded before the attribute
		// is read.
		ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
		await(() -> opened.getExtent() != null);
		NumericShapeAttribute speed = (NumericShapeAttribute) opened.attributes().getAttributeByName("speed");
		assertNotNull(speed, "no attribute speed");
		// Index 1 is the second feature written by roads(), the Ring, in both tests that use this
		// helper.
		return speed.getValue(opened.getShapes().getAllShapes().get(1), 0);
	}

	/** A GeoJSON file with a number missing in a numeric property is saved in a project that opens again. */
	@Test
	void geoJsonWithAMissingNumberOpensFromTheSavedProject() throws Exception {
		s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		Path file = dir.resolve("roads.geojson");
		// The second feature's lanes is null, so the numeric column has a gap when the project is
		// saved.
		Files.writeString(file, "{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"properties\":{\"lanes\":2,\"name\":\"A\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[10,0]]}},"
				+ "{\"type\":\"Feature\",\"properties\":{\"lanes\":null,\"name\":\"B\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,5],[10,5]]}}]}");
		open(file);
		File project = dir.resolve("project.via").toFile();
		Thread saving = new ViaFileImpl(project.getAbsolutePath(), null).saveModel(s.model);
		saving.join(20000);
		s.view.getPainter().dispose();

		s = new ViaTestSetup();
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		Thread opening = new ViaFileImpl(project, null).loadModel(s.model);
		opening.join(20000);
		ShapeFileLayer opened = (ShapeFileLayer) s.model.getLayers().get(1);
		// Both features must come back in file order, with B kept despite its missing number.
		assertEquals(List.of("A", "B"), opened.getShapes().getAllShapes().stream().map(shape -> shape.getAttribute("name")).toList());
	}

	/** A rectangle dragged over a polygon of a GeoJSON file selects it. */
	@Test
	void rectangleQuerySelectsAGeoJsonPolygon() throws Exception {
		s = new ViaTestSetup();
		Path file = dir.resolve("zones.geojson");
		Files.writeString(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"zone\":\"Z1\"},"
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[100,0],[100,100],[0,100],[0,0]]]}}]}");
		ShapeFileLayer layer = open(file);

		// The rectangle from (50, 50) to (150, 150), taken from the last two values of each
		// position, covers only part of the square from 0 to 100 and must still select it.
		QueryResult result = new ShapeQuery(s.model, layer).doQuery(new Position(0, 0, 50, 50), new Position(0, 0, 150, 150));
		assertNotNull(result, "nothing selected");
		assertEquals("1 Shape", result.getName());
	}

	/** Clicking a polygon of the layer lists that shape's attribute values. */
	@Test
	void clickOnAPolygonShowsItsAttributes() throws Exception {
		s = new ViaTestSetup();
		Map<String, Class<?>> types = new LinkedHashMap<>();
		types.put("ZONE", String.class);
		types.put("INH", Integer.class);
		PolygonFeatureCreator creator = new PolygonFeatureCreator.Builder().setAttributes(types).create();
		Path shp = dir.resolve("zones.shp");
		ShapeFileWriter writer = new ShapeFileWriter(shp.toString(), creator.getFeatureType());
		// Two adjacent squares: Z1 over x from 0 to 100 with INH 100, and Z2 over x from 100 to
		// 200 with INH 250.
		for (int i = 0; i < 2; i++) {
			Coordinate[] square = { new Coordinate(i * 100, 0), new Coordinate(i * 100 + 100, 0), new Coordinate(i * 100 + 100, 100),
					new Coordinate(i * 100, 100), new Coordinate(i * 100, 0) };
			writer.addFeature(creator.createPolygon(square, Map.of("ZONE", "Z" + (i + 1), "INH", i == 0 ? 100 : 250), "z" + i));
		}
		writer.write();
		ShapeFileLayer layer = open(shp);

		// A single position queries one point; its last two values, 150 and 50, lie inside the
		// second square only, so Z2's values are expected.
		QueryResult result = new ShapeQuery(s.model, layer).doQuery(new Position(0, 0, 150, 50));
		// The first JTable in the result's settings panel is read, with column 0 as the attribute
		// name and column 1 as the value; INH is expected as the text "250".
		JTable table = TestDialogs.find(result.createSettingsPanel(), JTable.class, t -> true);
		Map<Object, Object> values = new LinkedHashMap<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.put(table.getValueAt(row, 0), table.getValueAt(row, 1));
		}
		assertEquals(Map.of("ZONE", "Z2", "INH", "250"), values);
	}
}
