/*
 * Exercises the XY plotter end to end on a ViaTestSetup: before each test a three-point
 * tab-separated file is opened as an XyDataset and added as an XyLayer. Tests then drive that
 * layer, or one built for the test, through its scripting layer, legend, dialogs, layer actions
 * and exporters. Loading, the display cache and the legend are rebuilt in the background, so tests
 * poll with await or with repeated screenshots and do not read results right after a change.
 * Dialogs are found among the open windows and driven on the Swing event thread; closeView
 * disposes the painter and any dialog still open after each test.
 */
package com.welrania.via.extensions.xyPlotter;

import static com.welrania.via.ViaTestSteps.await;
import static com.welrania.via.ViaTestSteps.pixelAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.ShapeFileReader;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaView;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.tableexporter.CsvTableExporterFactory;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.tools.customsymbols.CustomSymbolsTool;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.extensions.xyPlotter.data.ParsingErrorDialog;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.data.XyDataPoint;
import com.welrania.via.extensions.xyPlotter.data.XyDataset;
import com.welrania.via.extensions.xyPlotter.data.XyDatasetBuilder;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.XyLayerFactory;
import com.welrania.via.extensions.xyPlotter.layer.actions.export.ExportDialog;
import com.welrania.via.extensions.xyPlotter.layer.actions.export.XyDataShapeExporter;
import com.welrania.via.extensions.xyPlotter.layer.actions.export.XyDataTableExporter;
import com.welrania.via.extensions.xyPlotter.layer.actions.XyCutterAction;
import com.welrania.via.extensions.xyPlotter.layer.actions.export.XyExportAction;
import com.welrania.via.extensions.xyPlotter.layer.attributes.DiscreteXyAttribute;
import com.welrania.via.extensions.xyPlotter.layer.setup.CoordinateOptions;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.gui.CrsComboBox;
import com.welrania.via.layers.Layer;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.extensions.xyPlotter.query.identifier.XyIdentificator;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXLabel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

/**
 * The XY plotter as {@code Via.loadExtensions} starts it: an XY file loads through the registered
 * creator, its layer comes from the registered factory, draws, answers point queries and exports.
 */
class XyPlotterTest {

	/**
	 * Opaque ARGB colours; screenshot pixels are compared to them as whole ints, alpha included.
	 */
	private static final int GREEN = 0xff00ff00;
	private static final int BLUE = 0xff0000ff;

	/**
	 * A fresh folder per test, holding the input files, screenshots and exports.
	 */
	@TempDir
	Path dir;

	private ViaTestSetup s;
	private XyLayer layer;

	@BeforeEach
	void loadXyFileAsLayer() throws Exception {
		s = new ViaTestSetup();
		Path file = dir.resolve("points.xy");
		// Header x, y, kind and three points: (100, 100, a), (300, 300, b) and (300, 100, b); the
		// pixel, query and export tests rely on these positions and values.
		Files.writeString(file, "x\ty\tkind\n100\t100\ta\n300\t300\tb\n300\t100\tb\n");

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		// The file loads in the background; the test waits for a non-negative data version before
		// it counts rows.
		await(() -> xy.getDataVersion() >= 0);
		assertEquals(3, xy.size());

		layer = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		// A non-null first point shows the layer's display cache has been filled.
		await(() -> layer.getPoint(0, 0) != null);
	}

	@AfterEach
	void closeView() throws Exception {
		s.view.getPainter().dispose();
		// a dialog left open by a failed test would block the tests after it
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof Dialog).forEach(Window::dispose));
	}

	@Test
	void layerDrawsPointsInColoursMappedFromAnAttribute() throws Exception {
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// Points of kind a are to be drawn green and both b points blue.
		script.setColors("kind", Map.of("a", GREEN, "b", BLUE));

		ViaView view = s.model.getView();
		// The 0 to 400 box holds all three points.
		view.zoomTo(0f, 0f, 400f, 400f);
		// a request made while a rebuild runs is served by that rebuild, so the drawing is awaited
		BufferedImage image = null;
		// At most 50 screenshots, stopping once the a point at (100, 100) shows green.
		for (int i = 0; i < 50 && (image == null || pixelAt(image, view, 100, 100) != GREEN); i++) {
			image = ViaTestSteps.screenshot(s.model, dir.resolve("view" + i + ".png"));
		}

		assertEquals(GREEN, pixelAt(image, view, 100, 100));
		// Both b points, at (300, 300) and (300, 100), must be blue.
		assertEquals(BLUE, pixelAt(image, view, 300, 300));
		assertEquals(BLUE, pixelAt(image, view, 300, 100));
	}

	@Test
	void scriptReadsBackTheSymbolStylesItMappedToAttributeValues() {
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// What the script maps must be what it reads back, value for value.
		script.setStyles("kind", Map.of("a", "square", "b", "triangle"));
		assertEquals(Map.of("a", "square", "b", "triangle"), script.getStyles());
	}

	/** Two values drawn with the same symbol are two legend rows; a label typed for one stays on that row. */
	@Test
	void legendRowsOfValuesSharingASymbolKeepTheirOwnLabels() throws Exception {
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		script.setStyles("kind", Map.of("a", "square", "b", "square"));
		// the legend is rebuilt after the display cache
		List<ViaLegendEntry> rows = new ArrayList<>();
		// Collects the layer's legend rows whose key contains ".options." until there are two, one
		// each for a and b, even though both are drawn as squares.
		await(() -> {
			rows.clear();
			s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer)
					.forEach(g -> g.getEntries().stream().filter(e -> e.getKey().contains(".options.")).forEach(rows::add));
			return rows.size() == 2;
		});
		// A label set on the first row must not show up on the second.
		rows.get(0).setCustomLabel("first");
		assertEquals(null, rows.get(1).getCustomLabel());
	}

	/** The legend panel reads the rows while the layer's cache thread writes them anew after each pass. */
	@Test
	void legendRowsCanBeReadWhileTheLayerRewritesThem() throws Exception {
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		script.setStyles("kind", Map.of("a", "square", "b", "triangle"));
		// Rewrites the legend 500 times on its own thread, standing in for the layer's cache
		// thread.
		Thread cacheThread = new Thread(() -> {
			for (int i = 0; i < 500; i++) {
				layer.updateLegend();
			}
		});
		cacheThread.start();
		// Reads the whole legend again and again until the writer thread ends; an exception thrown
		// while reading fails the test.
		while (cacheThread.isAlive()) {
			// as the panel builds a row for each entry, with those of the groups below
			s.model.getLegend().getGroups().forEach(g -> g.getEntries().forEach(this::buildRow));
		}
	}

	private void buildRow(ViaLegendEntry entry) {
		// Waits 50 microseconds for each entry, which widens the time in which the writer can
		// replace rows during the walk.
		LockSupport.parkNanos(50_000);
		// Groups nested in groups are walked as well.
		if (entry instanceof ViaLegendGroup) {
			((ViaLegendGroup) entry).getEntries().forEach(this::buildRow);
		}
	}

	/**
	 * A coloured custom symbol (Tools, "Custom Symbols…") given another image with "Change
	 * Symbol…" is drawn with the new image: an opaque square first, then a transparent one.
	 */
	@Test
	void customSymbolIsDrawnWithItsChangedImage() throws Exception {
		Path opaque = dir.resolve("opaque.png");
		Path clear = dir.resolve("clear.png");
		// A new TYPE_INT_RGB image has no alpha and all its pixels are black and opaque; the
		// TYPE_INT_ARGB one below is all zero and so fully transparent.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", opaque.toFile());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", clear.toFile());
		// The tool's first menu entry is clicked later on the event thread, so this thread can go
		// on to look for the window it opens.
		SwingUtilities.invokeLater(s.model.registry().find(CustomSymbolsTool.class).getMenuEntries()[0]::doClick);
		JFrame symbols = null;
		// Polls up to 1000 times 10 ms, about 10 seconds, for a showing frame titled "Custom
		// Symbols".
		for (int i = 0; i < 1000 && symbols == null; i++) {
			Thread.sleep(10);
			for (Window w : Window.getWindows()) {
				symbols = w instanceof JFrame && w.isShowing() && "Custom Symbols".equals(((JFrame) w).getTitle()) ? (JFrame) w : symbols;
			}
		}
		JFrame dialog = symbols;
		// On the event thread: the plus button adds a symbol, and the check box lets the layer's
		// colour mapping tint it.
		SwingUtilities.invokeAndWait(() -> {
			TestDialogs.find(dialog, JButton.class, b -> b.getIcon() == DefaultViaIcons.PLUS_16).doClick();
			TestDialogs.find(dialog, JCheckBox.class, c -> "Support coloring the symbol".equals(c.getText())).doClick();
		});
		changeSymbolImage(symbols, opaque);
		// The symbol just added is found among the registered painters by its name.
		SymbolPainter custom = s.model.registry().findAll(SymbolPainter.class).stream()
				.filter(p -> "Custom Symbol".equals(p.getName())).findFirst().orElseThrow();
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// a points get the custom symbol and b points circles, so the pixel at (100, 100) shows
		// only the custom symbol.
		script.setStyles("kind", Map.of("a", custom.getIdentifier(), "b", "circle"));
		script.setColors("kind", Map.of("a", GREEN, "b", BLUE));
		ViaView view = s.model.getView();
		view.zoomTo(0f, 0f, 400f, 400f);
		BufferedImage image = null;
		// Retries until the a point shows green, that is until the opaque image is drawn tinted.
		for (int i = 0; i < 50 && (image == null || pixelAt(image, view, 100, 100) != GREEN); i++) {
			image = ViaTestSteps.screenshot(s.model, dir.resolve("view" + i + ".png"));
		}
		assertEquals(GREEN, pixelAt(image, view, 100, 100));

		// With the transparent image the a point must no longer cover (100, 100) with green.
		changeSymbolImage(symbols, clear);
		image = ViaTestSteps.screenshot(s.model, dir.resolve("changed.png"));
		assertNotEquals(GREEN, pixelAt(image, view, 100, 100));
	}

	/**
	 * Clicks "Change Symbol…", waits up to about 10 seconds for a showing dialog that holds a file
	 * chooser, then selects and approves the file on the event thread.
	 */
	private static void changeSymbolImage(JFrame symbols, Path file) throws Exception {
		TestDialogs.click(symbols, "Change Symbol\u2026");
		JFileChooser chooser = null;
		for (int i = 0; i < 1000 && chooser == null; i++) {
			Thread.sleep(10);
			for (Window w : Window.getWindows()) {
				chooser = w instanceof JDialog && w.isShowing() ? TestDialogs.find((JDialog) w, JFileChooser.class, c -> true) : chooser;
			}
		}
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			shown.setSelectedFile(file.toFile());
			shown.approveSelection();
		});
		// An empty task returns only after the events queued before it have been handled, so the
		// image change has been processed when this method returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void scriptSizesMappedFromAnAttributeKeepTheirFractions() throws Exception {
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) layer.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// 1.5 and 2.5 are chosen so that rounding to whole sizes would show up in the assertions.
		script.setSizes("kind", Map.of("a", 1.5, "b", 2.5));
		// the display cache is rebuilt in the background; the point's size is the one drawn
		await(() -> layer.getPoint(1, 0) != null && layer.getPoint(1, 0).size != 1);
		// A tolerance of 1e-6 allows for float storage but not for a lost fraction.
		assertEquals(1.5, layer.getPoint(0, 0).size, 1e-6);
		assertEquals(2.5, layer.getPoint(1, 0).size, 1e-6);
	}

	/** A project opened while the layer's XY dataset is missing (ViaFileImpl passes it as null) still gives the layer. */
	@Test
	void layerIsRestoredWithoutItsMissingDataset() {
		XyLayer restored = (XyLayer) new XyLayerFactory(s.model, true).createLayer("XY Plotter", 2);
		Map<String, Dataset> dependencies = new HashMap<>();
		// A HashMap is needed here because Map.of rejects null values.
		dependencies.put("xydata", null);
		restored.getDataReader(2).setDataDependencies(dependencies);
		// Neither the dataset nor the extent is there, and neither read throws.
		assertEquals(null, restored.getDataset());
		assertEquals(null, restored.getExtent());
	}

	/**
	 * x, y, a Float column "speed" and a text column "kind" that the second point has no value in,
	 * as a dataset built in code (XyDatasetBuilder) or read back from a project holds them.
	 */
	private XyLayer layerWithFloatColumnAndMissingValue() throws Exception {
		// Columns are declared in the order x, y, speed, kind, and each addPoint passes its values
		// in that order; the second point has null for kind.
		XyDatasetBuilder builder = new XyDatasetBuilder("built", s.model);
		builder.addDoubleAttribute("x");
		builder.addDoubleAttribute("y");
		builder.addFloatAttribute("speed");
		builder.addStringAttribute("kind");
		builder.addPoint(100.0, 100.0, 5f, "a");
		builder.addPoint(300.0, 300.0, 5f, null);
		XyDataset xy = builder.finish();
		// One coordinate pair on x and y, with null where pointsWithTheirOwnCrsAreDrawnOverAWebMap
		// passes a KnownCrs.
		xy.addCoordinateInfo(new XyCoordinateInfo("xy", "xy", "x", "y", null, 0, 1));
		XyLayer built = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		await(() -> built.getPoint(0, 0) != null);
		return built;
	}

	@Test
	void floatColumnSizesPointsThroughANumericMapping() throws Exception {
		XyLayer built = layerWithFloatColumnAndMissingValue();
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) built.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// The key 5.0 is a double while the column holds the float 5f; the mapping must still
		// match and give 2.5.
		script.setSizes("speed", Map.of(5.0, 2.5));
		// A size other than 1 shows the mapping has reached the display cache.
		await(() -> built.getPoint(0, 0) != null && built.getPoint(0, 0).size != 1);
		assertEquals(2.5, built.getPoint(0, 0).size, 1e-6);
	}

	@Test
	void categoriesOfAColumnWithAMissingValueAreListed() throws Exception {
		XyLayer built = layerWithFloatColumnAndMissingValue();
		List<String> values = new ArrayList<>();
		((DiscreteXyAttribute) built.attributes().getAttributeByName("kind")).listValues((value, weight) -> values.add(value));
		assertEquals(List.of("a"), values);
	}

	@Test
	void colourMappingOfAColumnWithAMissingValueColoursTheOtherPoints() throws Exception {
		XyLayer built = layerWithFloatColumnAndMissingValue();
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) built.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		script.setColors("kind", Map.of("a", GREEN));
		// The first point turns green even though the second point has no kind value.
		await(() -> built.getPoint(0, 0) != null && built.getPoint(0, 0).color == GREEN);
		assertEquals(GREEN, built.getPoint(0, 0).color);
	}

	@Test
	void semicolonCsvLoadsWithLonLatAsCoordinates() throws Exception {
		Path file = dir.resolve("stops.csv");
		// Semicolon-separated, with the quoted name "x;1" holding a semicolon that must not split
		// the field; lon and lat are picked as the coordinates.
		Files.writeString(file, "name;lon;lat\n\"x;1\";8;47\ny;9;48\n");

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		await(() -> xy.getDataVersion() >= 0);
		assertEquals(2, xy.size());
		XyCoordinateInfo coordinate = xy.getCoordinateInfos().get(0);
		assertEquals("lon", coordinate.xAttributeName);
		assertEquals("lat", coordinate.yAttributeName);
		XyDataPoint first = xy.getPoint(0, coordinate.xAttributeName, coordinate.yAttributeName);
		assertEquals(8, first.getX(), 0);
		assertEquals(47, first.getY(), 0);
		assertEquals("x;1", first.getAttribute(xy.getAttributeIndex("name")));
	}

	@Test
	void pointQueryFindsTheNearestPoint() {
		XyIdentificator query = new XyIdentificator(s.model, layer);
		// With (280, 120) as the query point, (300, 100) is about 28 units away, while (100, 100)
		// and (300, 300) are each about 181 away.
		QueryResult result = query.doQuery(new Position(0, 0, 280, 120));
		XyPoint point = ((XyPointQueryObject) result.getQueryObject()).getPoint();
		assertEquals(300, point.x, 0);
		assertEquals(100, point.y, 0);
		assertEquals("b", point.getDataPoint().getAttribute(layer.getDataset().getAttributeIndex("kind")));
	}

	@Test
	void exportWritesCsvAndShapefileThatReadBack() throws Exception {
		XyDataset xy = layer.getDataset();
		List<String> attributes = List.of("x", "y", "kind");
		String csv = dir.resolve("out.csv").toString();
		TableDataFileExporterFactory csvFactory = s.model.registry().findAll(TableDataFileExporterFactory.class).stream()
				.filter(f -> f instanceof CsvTableExporterFactory).findFirst().orElseThrow();
		// The CSV exporter is taken from those registered; the progress callback ignores its
		// calls.
		new XyDataTableExporter(csvFactory).writeXyData(csv, xy, layer.getDisplaySettingsData().getShownCoordinate(), attributes, (c, m) -> {});
		List<String> lines = Files.readAllLines(Path.of(csv), StandardCharsets.UTF_8);
		assertEquals(4, lines.size());
		assertEquals("x,y,kind", lines.get(0));
		// Numbers are written as doubles, hence 300.0.
		assertEquals("300.0,100.0,b", lines.get(3));

		String shp = dir.resolve("out.shp").toString();
		new XyDataShapeExporter().writeXyData(shp, xy, layer.getDisplaySettingsData().getShownCoordinate(), attributes, (c, m) -> {});
		List<SimpleFeature> features = new ArrayList<>();
		try (ShapeFileReader reader = new ShapeFileReader(shp, StandardCharsets.UTF_8)) {
			SimpleFeatureIterator it = reader.getFeatureSource().getFeatures().features();
			while (it.hasNext()) {
				features.add(it.next());
			}
			it.close();
		}
		// Features come back in input order, so feature 1 is the point (300, 300) of kind b.
		assertEquals(3, features.size());
		Point p = (Point) features.get(1).getDefaultGeometry();
		assertEquals(300, p.getX(), 0);
		assertEquals(300, p.getY(), 0);
		assertEquals("b", features.get(1).getAttribute("kind"));
		// The x column is read back as the Double 300.0.
		assertEquals(300.0, features.get(1).getAttribute("x"));
	}

	@Test
	void exportActionWritesTheTickedAttributesToTheChosenFile() throws Exception {
		Action export = Arrays.stream(layer.getLayerActions()).filter(a -> a instanceof XyExportAction).findFirst().orElseThrow();
		// Started later on the event thread so that this thread can wait for the dialog the action
		// opens.
		SwingUtilities.invokeLater(() -> export.actionPerformed(null));

		ExportDialog attributes = TestDialogs.showing(ExportDialog.class);
		JTable table = TestDialogs.find(attributes, JTable.class, t -> true);
		SwingUtilities.invokeAndWait(() -> table.setValueAt(Boolean.FALSE, 1, 0)); // untick y
		TestDialogs.click(attributes, "Export\u2026");

		// A one-element array lets the lambda store the chooser it finds.
		JFileChooser[] chooser = new JFileChooser[1];
		await(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.anyMatch(w -> (chooser[0] = TestDialogs.find(w, JFileChooser.class, c -> true)) != null));
		SwingUtilities.invokeAndWait(() -> {
			// Selects the filter whose description starts with "Comma separated values"; the name
			// "export" is given without an ending, and the file is then expected as export.csv.
			for (FileFilter filter : chooser[0].getChoosableFileFilters()) {
				if (filter.getDescription().startsWith("Comma separated values")) {
					chooser[0].setFileFilter(filter);
				}
			}
			chooser[0].setSelectedFile(dir.resolve("export").toFile());
			chooser[0].approveSelection();
		});

		File csv = dir.resolve("export.csv").toFile();
		// y is missing because its box was unticked; x and kind are written for all three points.
		List<String> expected = List.of("x,kind", "100.0,a", "300.0,b", "300.0,b");
		await(() -> expected.equals(readLines(csv)));
	}

	/** "Limit XY dataset to visible area" keeps the coordinate pair the layer shows, not the first one. */
	@Test
	void cutDatasetKeepsTheShownCoordinate() throws Exception {
		XyDataset xy = layer.getDataset();
		// A second pair takes x from column y and y from column x, and the layer is set to show
		// it.
		xy.addCoordinateInfo(new XyCoordinateInfo("swapped", "swapped", "y", "x", null, 1, 0));
		layer.getDisplaySettingsData().setShownCoordinate(xy.getCoordinateInfobyId("swapped"));
		s.model.getView().zoomTo(0f, 0f, 400f, 400f);

		Action cut = Arrays.stream(layer.getLayerActions()).filter(a -> a instanceof XyCutterAction).findFirst().orElseThrow();
		cut.actionPerformed(null);
		// The action gives the layer a new dataset; the test waits until the old one is replaced.
		await(() -> layer.getDataset() != xy);
		// All three points lie inside the 0 to 400 view, so none is cut.
		assertEquals(3, layer.getDataset().size());
		// The shown pair still takes its x from column y, so it is the swapped one and not the
		// first pair.
		assertEquals("y", layer.getDisplaySettingsData().getShownCoordinate().xAttributeName);
	}

	/** Points whose coordinate pair has a CRS of its own (WGS84) are drawn over a web map in another CRS (CH1903+). */
	@Test
	void pointsWithTheirOwnCrsAreDrawnOverAWebMap() throws Exception {
		ViaTestSteps.webMapIn2056(s, dir);

		Path file = dir.resolve("bern.csv");
		Files.writeString(file, "lon,lat\n7.4386,46.9511\n");
		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		await(() -> xy.getDataVersion() >= 0);
		XyCoordinateInfo lonLat = xy.getCoordinateInfos().get(0);
		// Replaces the detected lon/lat pair, keeping its uuid and name, with one whose CRS is
		// WGS84.
		xy.replaceCoordinateInfo(new XyCoordinateInfo(lonLat.uuid, lonLat.name, "lon", "lat", new KnownCrs("WGS84", "EPSG:4326"), 0, 1));
		XyLayer points = (XyLayer) ViaTestSteps.addLayer(s.model, "xy", Map.of("XY Data", (Dataset) xy));
		XyLayer.XyScriptLayer script = (XyLayer.XyScriptLayer) points.getScriptingLayer(new ScriptContext(s.model, null, null, null));
		// A large red symbol makes it likely that the pixel at the point's centre is covered.
		script.setSize(60);
		script.setColor(0xffff0000);

		Coordinate bern = new Coordinate();
		// Bern's longitude and latitude are projected to EPSG:2056 to find where the point should
		// appear, and the view is zoomed to a 1000-unit box around it.
		CoordinateTransformationFactory.getTransformation("EPSG:4326", "EPSG:2056").reproject(7.4386, 46.9511, bern);
		ViaView view = s.model.getView();
		view.zoomTo((float) bern.x - 500, (float) bern.y - 500, (float) bern.x + 500, (float) bern.y + 500);
		BufferedImage image = null;
		// Only the RGB bits are compared; up to 20 screenshots are taken while the web map and the
		// points load.
		for (int i = 0; i < 20 && (image == null || (pixelAt(image, view, bern.x, bern.y) & 0xffffff) != 0xff0000); i++) {
			image = ViaTestSteps.screenshot(s.model, dir.resolve("map" + i + ".png"));
		}
		assertEquals(0xff0000, pixelAt(image, view, bern.x, bern.y) & 0xffffff);
	}

	@Test
	void csvLineWithBadNumberIsReportedAndTheOtherLinesLoad() throws Exception {
		// the bad value stands after the ten lines from which the column types are guessed
		StringBuilder csv = new StringBuilder("x,y\n");
		for (int i = 1; i <= 9; i++) {
			csv.append(i).append(',').append(i * 10).append('\n');
		}
		csv.append("10,oops\n11,110\n");
		Path file = dir.resolve("points.csv");
		Files.writeString(file, csv);

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		ParsingErrorDialog error = TestDialogs.showing(ParsingErrorDialog.class);
		assertEquals("Parsing error in line 11", error.getTitle());
		// Skipping keeps the rows 1 to 9 and 11, so 10 points.
		TestDialogs.click(error, "Skip line");

		await(() -> xy.getDataVersion() >= 0);
		assertEquals(10, xy.size());
		// Index 9 is the row after the skipped one: (11, 110).
		XyDataPoint last = xy.getPoint(9, "x", "y");
		assertEquals(11, last.getX(), 0);
		assertEquals(110, last.getY(), 0);
	}

	/** A compressed file cut off in the middle (e.g. an interrupted download) loads the lines before the break and ends. */
	@ParameterizedTest
	@ValueSource(strings = {"xy", "csv", "xyz"})
	void cutOffCompressedFileLoadsTheLinesBeforeTheBreak(String ending) throws Exception {
		// xy and xyz files are tab-separated and csv is comma-separated; the xyz text has no
		// header line.
		String separator = "csv".equals(ending) ? "," : "\t";
		StringBuilder text = new StringBuilder("xyz".equals(ending) ? "" : "x" + separator + "y\n");
		// 20000 rows with y = i * 7 % 1000, so the cut falls well inside the data.
		for (int i = 0; i < 20000; i++) {
			text.append(i).append(separator).append(i * 7 % 1000).append('\n');
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
		Path file = dir.resolve("points." + ending + ".gz");
		// Only the first half of the compressed bytes is written, so the stream breaks off
		// mid-way.
		Files.write(file, Arrays.copyOf(gz.toByteArray(), gz.size() / 2));

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		await(() -> xy.getDataVersion() >= 0);
		// Some rows must load, but not all 20000.
		assertTrue(xy.size() > 0 && xy.size() < 20000, "points loaded: " + xy.size());
	}

	@Test
	void xyzWithColumnsAlignedBySeveralSpacesLoadsXAndY() throws Exception {
		Path file = dir.resolve("points.xyz");
		// Columns are separated by two spaces and there is no header; the coordinate columns are
		// then named X and Y.
		Files.writeString(file, "100  100  1\n300  200  2\n");

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		await(() -> xy.getDataVersion() >= 0);
		XyDataPoint second = xy.getPoint(1, "X", "Y");
		assertEquals(300, second.getX(), 0);
		assertEquals(200, second.getY(), 0);
	}

	@Test
	void exportToAFolderThatIsGoneReportsTheError() throws Exception {
		Action export = Arrays.stream(layer.getLayerActions()).filter(a -> a instanceof XyExportAction).findFirst().orElseThrow();
		SwingUtilities.invokeLater(() -> export.actionPerformed(null));

		ExportDialog attributes = TestDialogs.showing(ExportDialog.class);
		TestDialogs.click(attributes, "Export\u2026");

		JFileChooser[] chooser = new JFileChooser[1];
		await(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.anyMatch(w -> (chooser[0] = TestDialogs.find(w, JFileChooser.class, c -> true)) != null));
		SwingUtilities.invokeAndWait(() -> {
			// The folder "gone" is never created under the temp folder.
			chooser[0].setSelectedFile(dir.resolve("gone").resolve("export").toFile());
			chooser[0].approveSelection();
		});

		// The test passes only once a dialog titled "Error exporting xy data" is showing.
		await(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.anyMatch(w -> w instanceof Dialog && "Error exporting xy data".equals(((Dialog) w).getTitle())));
	}

	@Test
	void oneTextColumnTxtLoadsWithoutCoordinate() throws Exception {
		Path file = dir.resolve("names.txt");
		// One column, "name", and two rows, with nothing that could be x or y.
		Files.writeString(file, "name\nfoo\nbar\n");

		XyDataset xy = assertInstanceOf(XyDataset.class, ViaTestSteps.open(s.model, file));
		JXBusyLabel busy = TestDialogs.find(xy.getSettingsPanel(), JXBusyLabel.class, b -> true);
		// Waits for loading to end and the busy label to hide before the detection result is read.
		await(() -> xy.getDataVersion() >= 0 && !busy.isVisible());
		assertEquals(2, xy.size());
		assertEquals(List.of(), xy.getCoordinateInfos());
		assertEquals("<html>Problems detecting x or y column</html>", TestDialogs.find(xy.getSettingsPanel(), JXLabel.class, l -> true).getText());
	}

	/** The default style, as the Styles menu applies it, loaded again and again while the points are cached. */
	@Test
	void stylesAppliedWhileThePointsAreCachedLeaveThemDrawn() throws Exception {
		// Counts busy starts up and busy ends down; back at 0 means every busy start has ended.
		AtomicInteger busy = new AtomicInteger();
		layer.setGuiDelegate(new Layer.LayerGuiDelegate() {
			public void incBusyness() {
				busy.incrementAndGet();
			}

			public void decBusyness() {
				busy.decrementAndGet();
			}

			public LoadingIndicator addLoadingAction(String message) {
				return null;
			}
		});
		// 500 style applications in a row, each one while earlier cache rebuilds may still run.
		for (int i = 0; i < 500; i++) {
			s.model.getGlobalStyles().applyDefaultStyle(layer);
		}
		// Waits until the layer is no longer busy and still has a drawn point.
		await(() -> busy.get() == 0 && layer.getPoint(0, 0) != null);
	}

	/** A system added in Options ("other…") while the setup is open leaves "Unspecified" as the target. */
	@Test
	void setupKeepsAnUnspecifiedTargetCrsWhenACrsIsAdded() throws Exception {
		// the gradients the setup offers, as Via's delayed start registers them
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		// the full setup is offered without the limited features (Via.loadExtensions)
		XyLayer full = (XyLayer) new XyLayerFactory(s.model, false).createLayer(Map.of("XY Data", (Dataset) layer.getDataset()));
		s.model.addLayer(full);
		// The gear button on the layer's settings panel opens the setup dialog.
		JButton gear = TestDialogs.find(full.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		// A single synthetic click at (5, 5), sent later on the event thread, since the dialog it
		// opens is then waited for here.
		SwingUtilities.invokeLater(() -> gear.dispatchEvent(new MouseEvent(gear, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		// The target CRS box is the one placed in the coordinate options panel.
		CrsComboBox target = TestDialogs.find(dialog, CrsComboBox.class, c -> c.getParent() instanceof CoordinateOptions);
		// Options, General, "Add…", as "other…" in the box opens it
		SwingUtilities.invokeAndWait(() -> s.model.getPreferences().addCrsToKnown("LV95", "EPSG:2056"));
		// The selection stays "Unspecified" and the box reports no CRS.
		assertEquals("Unspecified", String.valueOf(target.getSelectedItem()));
		assertEquals(null, target.getCrs());
	}

	/**
	 * Returns null while the file is missing or unreadable, which never equals the expected lines,
	 * so await keeps polling.
	 */
	private static List<String> readLines(File file) {
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
