/*
 * Tests the aggregator plug-in end to end, wired as the program wires a plug-in. Each test builds
 * a model and runs init on every extension from AggregatorPlugin. It then creates layers through
 * the LayerFactory registered under "aggregator" or "odAggregator", and feeds them data from a
 * network file, a shape file, or stub point and trip providers registered in the model's registry.
 * Zones and relations appear some time after a change, so await polls until the expected state is
 * reached. TestDrawer records the shapes and text sizes drawn, and withGraphics gives it
 * off-screen graphics so that labels are drawn too. The zones of the grid tests are the 500 m
 * squares named in the test comments.
 */
package com.welrania.via.extensions.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.geotools.PolygonFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.network.NetworkDatasetImpl;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.extensions.aggregator.queries.zoneQuery.AggregationZoneQuery;
import com.welrania.via.extensions.aggregator.shapes.ShapesAggregation;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.queries.Position;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

import processing.awt.PGraphicsJava2D;
import processing.core.PGraphics;

/**
 * The aggregator joined as the program joins a plug-in: its extensions initialise a model, and the
 * layers come from the registered factories.
 */
class AggregatorPluginTest {

	/**
	 * Builds a model with a 600 by 400 size and new Preferences. Unlike
	 * createSetupWithPluginAndColours, it registers no colour mappings.
	 */
	private static ViaModel createModelWithPlugin() {
		ViaModel model = new ViaModelImpl(600, 400, new Preferences());
		for (ViaExtension extension : new AggregatorPlugin().getExtensions()) {
			extension.init(model);
		}
		return model;
	}

	/** A test setup with the plug-in's extensions and the default colour mappings the setup dialog offers. */
	private static ViaTestSetup createSetupWithPluginAndColours() {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new AggregatorPlugin().getExtensions()) {
			extension.init(s.model);
		}
		// The gradients are registered in the registry first, and then the default numeric colour
		// mappings are added to them.
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		return s;
	}

	/**
	 * Returns a layer from the first factory whose key matches, built from an empty settings map.
	 * If no factory matches, it throws an AssertionError, which fails the test.
	 */
	private static AbstractLayer createLayer(ViaModel model, String key) {
		for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
			if (key.equals(factory.getKey())) {
				return factory.createLayer(Collections.emptyMap());
			}
		}
		throw new AssertionError("no layer factory " + key);
	}

	/**
	 * Polls every 10 ms, at most 2000 times, about 20 seconds in all. The final assert checks once
	 * more, so a condition that turns true on the last sleep still passes.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean(), "data not loaded in time");
	}

	@Test
	void squareGridCountsNetworkNodesPerZoneAndColoursZonesByCount(@TempDir Path dir) throws Exception {
		ViaModel model = createModelWithPlugin();
		// nodes 1 and 2 share the 500 m square (0,0); 3 lies in (1,0), 4 in (-1,2)
		Path file = dir.resolve("network.xml");
		// Node 3 at x=500 is the first point of square 1 on x. Node 4 at (-20, 1200) lies in
		// column -1 and row 2. This gives three occupied squares, one of which holds nodes 1 and
		// 2.
		Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE network SYSTEM \"network_v1.dtd\">\n<network>\n<nodes>\n"
				+ "<node id=\"1\" x=\"10\" y=\"10\"/>\n<node id=\"2\" x=\"490\" y=\"20\"/>\n"
				+ "<node id=\"3\" x=\"500\" y=\"10\"/>\n<node id=\"4\" x=\"-20\" y=\"1200\"/>\n</nodes>\n"
				+ "<links capperiod=\"01:00:00\">\n"
				+ "<link id=\"a\" from=\"1\" to=\"2\" length=\"480\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"b\" from=\"2\" to=\"3\" length=\"10\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "<link id=\"c\" from=\"3\" to=\"4\" length=\"1300\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
				+ "</links>\n</network>\n");
		NetworkDatasetImpl dataset = new NetworkDatasetImpl(file.toString());
		// The dataset is loaded here, before the network layer is given it.
		dataset.load();
		// The network layer is not kept. The aggregator layer created next is expected to find the
		// network's nodes in the model.
		new NetworkLayerImpl(model, new Scenario(model, -1), "Network", false).loadNetwork(dataset);

		AggregatorLayer layer = (AggregatorLayer) createLayer(model, "aggregator");
		await(() -> layer.getZones().size() == 3);

		// Reads the "Count" attribute at time 0 for the zones that hold the points (100,100),
		// (700,100) and (-300,1400).
		NumericAggregationZoneAttribute count = (NumericAggregationZoneAttribute) layer.getAttributesManager().getAttributeByName("Count");
		assertEquals(2.0, count.getValue(layer.getZone(100, 100), 0), 0);
		assertEquals(1.0, count.getValue(layer.getZone(700, 100), 0), 0);
		assertEquals(1.0, count.getValue(layer.getZone(-300, 1400), 0), 0);

		// the zones are filled by a colour ramp over the counts: the fuller square differs
		TestDrawer drawer = new TestDrawer();
		// One shape is expected for each of the three zones.
		layer.display(drawer, 0);
		assertEquals(3, drawer.shapes.size());
		int full = 0;
		int single = 0;
		for (TestDrawer.DrawnShape shape : drawer.shapes) {
			// A shape whose x and y both lie in 0..500 is taken as square (0,0), which holds two
			// nodes. Every other shape holds one node.
			if (shape.x >= 0 && shape.x < 500 && shape.y >= 0 && shape.y < 500) {
				full = shape.fill;
			} else {
				single = shape.fill;
			}
		}
		// The test only requires the two colours to differ, not to have any particular value.
		assertTrue(full != single, "zones with different counts are drawn in different colours");
	}

	@Test
	void framesDrawnWhileTheLoadOfTheNextHourRunsStartNoFurtherLoad() throws Exception {
		ViaModel model = createModelWithPlugin();
		// One point at (100,100) with time 9*3600+60 = 32460, one minute after 09:00.
		PointProvider provider = new PointProvider(100, 100, 9 * 3600 + 60);
		model.registry().register(provider);
		AggregatorLayer layer = (AggregatorLayer) createLayer(model, "aggregator");
		await(() -> layer.getZones().size() == 1);
		// Turns on filtering by the "time" attribute in 60-minute windows. incDataVersionOffset
		// then makes the layer load again with these settings.
		layer.getDataSettings().useTimedependentFiltering = true;
		layer.getDataSettings().timedependentAttributeName = "time";
		layer.getDataSettings().timedependentTimeWindowSizeMinutes = 60;
		layer.getDisplaySettingsData().incDataVersionOffset(1);
		model.timeModel().setCustomTimeRange(0, 86400);
		model.timeModel().jumpToTime(8 * 3600);
		// a recording drawer waits for the load of hour 8, which has no point
		TestDrawer recording = new TestDrawer();
		// The recording drawer waits for the load of hour 8. That window, 08:00 to 09:00, does not
		// contain the point, so no zone remains.
		recording.getPainter().setIsRecording(true);
		layer.display(recording, 8 * 3600);
		assertEquals(0, layer.getZones().size());

		// two frames of hour 9 drawn while its load waits for the points
		provider.gate = new CountDownLatch(1);
		provider.calls.set(0);
		model.timeModel().jumpToTime(9 * 3600);
		// Both frames are drawn while the first load of hour 9 is still blocked in getDataPoints.
		layer.display(new TestDrawer(), 9 * 3600);
		layer.display(new TestDrawer(), 9 * 3600);
		provider.gate.countDown();
		await(() -> layer.getZones().size() == 1);
		// Exactly one call means the second frame started no second load.
		assertEquals(1, provider.calls.get());
	}

	@Test
	void odLayerCountsTripsBetweenTwoZones() throws Exception {
		ViaModel model = createModelWithPlugin();
		// two trips from square (0,0) to square (1,0), one back, one within (0,0)
		List<double[]> trips = List.of(new double[] {100, 100, 700, 100}, new double[] {200, 300, 900, 50},
				new double[] {800, 200, 50, 50}, new double[] {10, 10, 20, 20});
		// Each array is {fromX, fromY, toX, toY}, with an optional fifth departure value; see
		// TripProvider.
		model.registry().register(new TripProvider(trips));

		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(model, "odAggregator");
		await(() -> layer.getZones().size() == 2);

		// The test uses the first OD attribute, which counts trips.
		ODAggregatorAttribute attribute = layer.getODAggregatorAttributes().get(0);
		AggregationZone a = layer.getZone(100, 100);
		AggregationZone b = layer.getZone(700, 100);
		assertNotNull(a);
		assertNotNull(b);
		// Zone data is looked up by zone id. outgoingData and incomingData map the other zone to
		// an int that loadODData unpacks into od.
		ODZoneData fromA = attribute.getODZoneData(a.getId());
		ODData od = new ODData();
		attribute.loadODData(fromA.outgoingData.getInt(b), od);
		// The two trips from A to B give a count of 2 and a value of 2.
		assertEquals(2, od.count);
		assertEquals(2.0, od.value, 0);
		// The trip from (800,200) to (50,50) gives B to A a value of 1.
		attribute.loadODData(fromA.incomingData.getInt(b), od);
		assertEquals(1.0, od.value, 0);
		// The trip from (10,10) to (20,20) is stored under A to A.
		attribute.loadODData(fromA.outgoingData.getInt(a), od);
		assertEquals(1.0, od.value, 0);
		// all trips leaving A, intra-zonal included
		assertEquals(3.0, fromA.outValue, 0);
		assertEquals(2.0, fromA.inValue, 0);
	}

	@Test
	void odLayerAveragesOnlyTheTripsThatHaveAValue() throws Exception {
		ViaModel model = createModelWithPlugin();
		// two trips from square (0,0) to square (1,0): one departs at 08:00, the other has no departure
		List<double[]> trips = List.of(new double[] {100, 100, 700, 100, 28800}, new double[] {200, 300, 900, 50});
		model.registry().register(new TripProvider(trips));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(model, "odAggregator");
		await(() -> layer.getZones().size() == 2);
		layer.getDisplaySettingsData().showRelation = false;
		// the average departure chosen instead of the count
		ODDataSettings settings = layer.getDisplaySettingsData().getDataSettings().get(0);
		// Switches the value from the count to the average of "departure", then bumps the data
		// version so the layer reloads.
		settings.method = Method.AVERAGE;
		settings.avgField = "departure";
		layer.getDisplaySettingsData().incDataVersionOffset(1);
		ODAggregatorAttribute attribute = layer.getODAggregatorAttributes().get(0);
		ODData od = new ODData();
		// Each poll draws a frame, which lets the layer pick up the new settings. The poll ends
		// once A to B holds a value above 2, the count it held before.
		await(() -> {
			layer.display(new TestDrawer(), 0);
			AggregationZone a = layer.getZone(100, 100);
			AggregationZone b = layer.getZone(700, 100);
			if (a == null || b == null || !attribute.getODZoneData(a.getId()).outgoingData.containsKey(b)) {
				return false;
			}
			attribute.loadODData(attribute.getODZoneData(a.getId()).outgoingData.getInt(b), od);
			return od.value > 2;
		});
		// 28800 is the departure of the one trip that has a value. Counting the null trip as 0
		// would give 14400.
		assertEquals(28800.0, od.value, 0);
	}

	@Test
	void odLayerWithTimeDependentFilteringCountsTheTripsOfTheCurrentHour() throws Exception {
		ViaModel model = createModelWithPlugin();
		// two trips from square (0,0) to (1,0) departing 08:10 and 08:50, one back at 09:20
		List<double[]> trips = List.of(new double[] {100, 100, 700, 100, 29400}, new double[] {200, 300, 900, 50, 31800},
				new double[] {800, 200, 50, 50, 33600});
		model.registry().register(new TripProvider(trips));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(model, "odAggregator");
		layer.getDisplaySettingsData().showRelation = false;
		ODDataSettings settings = layer.getDisplaySettingsData().getDataSettings().get(0);
		settings.useTimedependentFiltering = true;
		settings.timedependentAttributeName = "departure";
		settings.timedependentTimeWindowSizeMinutes = 60;
		layer.getDisplaySettingsData().incDataVersionOffset(1);
		ODAggregatorAttribute attribute = layer.getODAggregatorAttributes().get(0);
		model.timeModel().setCustomTimeRange(0, 86400);

		model.timeModel().jumpToTime(8 * 3600);
		// In the window 08:00 to 09:00, two trips leave square (0,0) and none arrive.
		await(() -> outAndIn(layer, attribute).equals("2.0 0.0"));
		// an hour later only the trip back counts
		model.timeModel().jumpToTime(9 * 3600);
		// In the window 09:00 to 10:00, only the 09:20 trip back to (0,0) counts.
		await(() -> outAndIn(layer, attribute).equals("0.0 1.0"));
	}

	/** the trips leaving and reaching square (0,0), once the layer shows the current time */
	private static String outAndIn(ODAggregatorLayer layer, ODAggregatorAttribute attribute) {
		// Draws a frame at the current time so the layer applies the jump in time. The result is
		// empty while the zone is missing, which keeps await polling.
		layer.display(new TestDrawer(), layer.getModel().timeModel().getCurrentTime());
		AggregationZone zone = layer.getZone(100, 100);
		return zone == null ? "" : attribute.getODZoneData(zone.getId()).outValue + " " + attribute.getODZoneData(zone.getId()).inValue;
	}

	@Test
	void includingEmptyZonesInTheSetupDialogFillsTheExtentWithZones() throws Exception {
		ViaTestSetup s = createSetupWithPluginAndColours();
		// one trip from square (0,0) to square (2,2); square (1,0) stays empty
		s.model.registry().register(new TripProvider(List.of(new double[] {100, 100, 1200, 1200})));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(s.model, "odAggregator");
		// The two occupied squares are (0,0) and (2,2), since 1200 lies in square 2. Square (1,0)
		// gets no zone yet.
		await(() -> layer.getZones().size() == 2);
		assertEquals(null, layer.getZone(700, 100));

		// Opens the setup dialog from the layer's panel and waits until it is showing.
		TestDialogs.click(layer.getSettingsPanel(), "Setup\u2026");
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		// Only a visible check box with this text is matched.
		JCheckBox empty = TestDialogs.find(dialog, JCheckBox.class, b -> "Include empty zones".equals(b.getText()) && b.isShowing());
		// Swing components are changed on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> empty.setSelected(true));
		TestDialogs.click(dialog, "OK");
		// The setting takes effect only after OK has been applied, so the test waits for it before
		// drawing.
		await(() -> layer.getDisplaySettingsData().includeEmptyZones);
		// Draws once, then waits until the empty square (1,0) at (700,100) has a zone.
		layer.display(withGraphics(new TestDrawer()), 0);
		await(() -> layer.getZone(700, 100) != null);
	}

	@Test
	void newLayersRelationsAreDrawnWithLabelsSizedByTheirOwnValue() throws Exception {
		ViaModel model = createModelWithPlugin();
		// two trips from square (0,0) to square (1,0), one back, one within (0,0)
		List<double[]> trips = List.of(new double[] {100, 100, 700, 100}, new double[] {200, 300, 900, 50},
				new double[] {800, 200, 50, 50}, new double[] {10, 10, 20, 20});
		model.registry().register(new TripProvider(trips));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(model, "odAggregator");
		await(() -> layer.getZones().size() == 2);
		ODAggregatorDisplaySettingsData settings = layer.getDisplaySettingsData();
		String name = layer.getODAggregatorAttributes().get(0).getName();
		// A new OD layer draws its relations by the trip attribute.
		assertEquals(name, settings.relationAttributeGroup.attributeAttributeName, "the trips are drawn as relations");

		// label size 10 per trip of the relation
		NumericFloatMapping sizes = new NumericFloatMapping();
		sizes.addMapping(0, 0);
		sizes.addMapping(10, 100);
		settings.showRelationLabel = true;
		settings.relationLabelSizeGroup.floatMappings.put(name, sizes);
		settings.relationLabelSizeGroup.mappingAttributeName = name;
		// The MAPPING type makes the label size come from the mapping above and not from a fixed
		// value.
		settings.relationLabelSizeGroup.type = SelectorGroup.PropertyType.MAPPING;

		// the relations are ready a little after the zones; their labels are drawn off screen
		TestDrawer drawer = withGraphics(new TestDrawer());
		// Each poll draws a frame until more than one label size has been recorded.
		await(() -> {
			layer.display(drawer, 0);
			return drawer.textSizes.size() > 1;
		});
		// the two trips from A to B, not all three trips leaving A
		assertTrue(drawer.textSizes.contains(20f), drawer.textSizes.toString());
		assertFalse(drawer.textSizes.contains(30f), drawer.textSizes.toString());
	}

	@Test
	void aFrameDrawnWhileALoadReplacesTheRelationsDrawsWithoutError() throws Exception {
		ViaModel model = createModelWithPlugin();
		// hour 8: relations (0,0) to (1,0), back, and within (0,0); hour 9: only the first
		List<double[]> trips = List.of(new double[] {100, 100, 700, 100, 29400}, new double[] {800, 200, 50, 50, 30000},
				new double[] {10, 10, 20, 20, 30600}, new double[] {100, 100, 700, 100, 33600});
		model.registry().register(new TripProvider(trips));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(model, "odAggregator");
		ODDataSettings settings = layer.getDisplaySettingsData().getDataSettings().get(0);
		settings.useTimedependentFiltering = true;
		settings.timedependentAttributeName = "departure";
		settings.timedependentTimeWindowSizeMinutes = 60;
		layer.getDisplaySettingsData().incDataVersionOffset(1);
		layer.getDisplaySettingsData().showRelationLabel = true;
		ODAggregatorAttribute attribute = layer.getODAggregatorAttributes().get(0);
		model.timeModel().setCustomTimeRange(0, 86400);
		model.timeModel().jumpToTime(8 * 3600);
		// the relations of hour 8 are drawn
		TestDrawer drawer = withGraphics(new TestDrawer());
		// Draws frames until the three relations of hour 8 exist and at least one label has been
		// drawn.
		await(() -> {
			layer.display(drawer, 8 * 3600);
			return attribute.getNumberOfRelations() == 3 && !drawer.textSizes.isEmpty();
		});

		// the view draws a frame whenever a redraw is requested, also while the load of hour 9 runs
		model.timeModel().jumpToTime(9 * 3600);
		List<Integer> frames = new CopyOnWriteArrayList<>();
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// This drawer, registered in the registry, draws a frame at 09:00 each time a redraw is
		// requested. Before each frame it records the relation count it saw, and it catches any
		// error, so frames run while the load swaps the relations.
		model.registry().register(withGraphics(new TestDrawer() {
			@Override
			public void requestRedraw() {
				int relations = attribute.getNumberOfRelations();
				try {
					layer.display(this, 9 * 3600);
				} catch (Throwable e) {
					errors.add(e);
				}
				frames.add(relations);
			}
		}));
		// a new load starts whatever time range a late earlier load left
		layer.getDisplaySettingsData().incDataVersionOffset(1);
		layer.display(drawer, 9 * 3600);
		// a frame drawn once the relations of hour 9 replaced those of hour 8
		await(() -> frames.contains(1));
		// None of the frames drawn during the swap threw.
		assertEquals(List.of(), errors);
	}

	/** the drawer with off-screen graphics, so that labels are drawn */
	private static TestDrawer withGraphics(TestDrawer drawer) {
		// Creates a Processing Java2D graphics object, not primary and 10 by 10, with the drawer's
		// graphics as its parent. beginDraw is called before it is installed as the drawer's g, so
		// the text calls have a surface to draw on.
		PGraphics graphics = new PGraphicsJava2D();
		graphics.setParent(drawer.getPGraphics());
		graphics.setPrimary(false);
		graphics.setSize(10, 10);
		graphics.beginDraw();
		drawer.getPGraphics().g = graphics;
		return drawer;
	}

	@Test
	void zoneQueryOnShapeZonesShowsEachZonesOwnAttributeValues(@TempDir Path dir) throws Exception {
		// Same as createSetupWithPluginAndColours, but without the colour mappings.
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new AggregatorPlugin().getExtensions()) {
			extension.init(s.model);
		}
		// two squares side by side, Z1 with 100 inhabitants and Z2 with 250
		openSquareZones(s, dir.resolve("zones.shp"), "INH", 100, 250);

		// the shape file chosen as zone style, as the layer's Zones dialog chooses it
		AggregatorLayer layer = (AggregatorLayer) createLayer(s.model, "aggregator");
		useShapeZones(s.model, layer);
		// One frame makes the layer build its zones from the shape file before the query.
		layer.display(new TestDrawer(), 0);

		AggregationZoneQuery query = new AggregationZoneQuery(s.model, layer);
		// x=50 lies in Z1, which spans 0 to 100; x=150 lies in Z2, which spans 100 to 200.
		assertEquals("{ZONE=Z1, INH=100}", values(query, 50));
		assertEquals("{ZONE=Z2, INH=250}", values(query, 150));
	}

	/**
	 * OK in the setup dialog of an OD layer on shape zones with a numeric column "Area", named like
	 * the zones' own area, applies the chart settings of both.
	 */
	@Test
	void setupOfShapeZonesWithAnAreaColumnAppliesTheChartAttributes(@TempDir Path dir) throws Exception {
		ViaTestSetup s = createSetupWithPluginAndColours();
		// One 100 m square whose "Area" column holds 10000, equal to its own area of 100 by 100.
		// The single trip stays inside it.
		openSquareZones(s, dir.resolve("zones.shp"), "Area", 10000);
		s.model.registry().register(new TripProvider(List.of(new double[] {10, 10, 90, 90})));
		ODAggregatorLayer layer = (ODAggregatorLayer) createLayer(s.model, "odAggregator");
		useShapeZones(s.model, layer);
		layer.display(withGraphics(new TestDrawer()), 0);

		TestDialogs.click(layer.getSettingsPanel(), "Setup\u2026");
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		TestDialogs.click(dialog, "OK");
		// Expects two chart attribute settings named "Area": one for the column and one for the
		// zones' own area.
		await(() -> layer.getDisplaySettingsData().chartColorGroup.attributeSettings.stream().filter(a -> "Area".equals(a.name)).count() == 2);
	}

	/**
	 * Writes squares of 100 m side by side from (0, 0), zones Z1, Z2, … with the values of the numeric
	 * column, and opens the shape file.
	 */
	private static void openSquareZones(ViaTestSetup s, Path file, String column, int... values) throws Exception {
		// A LinkedHashMap keeps ZONE before the value column in the feature type.
		Map<String, Class<?>> types = new LinkedHashMap<>();
		types.put("ZONE", String.class);
		types.put(column, Integer.class);
		PolygonFeatureCreator creator = new PolygonFeatureCreator.Builder().setAttributes(types).create();
		ShapeFileWriter writer = new ShapeFileWriter(file.toString(), creator.getFeatureType());
		for (int i = 0; i < values.length; i++) {
			// A closed ring of five points whose last point repeats the first. Square i spans x
			// from i*100 to i*100+100 and y from 0 to 100.
			Coordinate[] square = { new Coordinate(i * 100, 0), new Coordinate(i * 100 + 100, 0), new Coordinate(i * 100 + 100, 100),
					new Coordinate(i * 100, 100), new Coordinate(i * 100, 0) };
			// Zone names start at Z1, while feature ids start at z0.
			writer.addFeature(creator.createPolygon(square, Map.of("ZONE", "Z" + (i + 1), column, values[i]), "z" + i));
		}
		writer.write();
		// Written before it is opened, so the open step reads a complete file.
		ViaTestSteps.open(s.model, file);
	}

	/** The shape file chosen as the layer's zone style, as the layer's Zones dialog chooses it. */
	private static void useShapeZones(ViaModel model, AbstractAggregatorLayer<?> layer) {
		// Updating the shape factories first is expected to register a factory for the shape file
		// just opened.
		AggregatorUtils.updateShapeFactories(model);
		for (AggregationFactory factory : model.registry().findAll(AggregationFactory.class)) {
			if (factory instanceof ShapesAggregation.Factory) {
				// If several shape factories exist, the name of the last one found is used.
				layer.getDisplaySettingsData().zoneStyleName = factory.getName();
			}
		}
	}

	/** the shape attributes the zone query lists for the zone at (x, 50) */
	private static String values(AggregationZoneQuery query, float x) {
		// Queries at (x, 50) and reads the first JTable in the query result's settings panel.
		JTable table = TestDialogs.find(query.doQuery(new Position(0, 0, x, 50)).createSettingsPanel(), JTable.class, t -> true);
		Map<Object, Object> values = new LinkedHashMap<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Only the ZONE and INH rows are kept, in table order, so other rows cannot change the
			// compared string.
			if (List.of("ZONE", "INH").contains(table.getValueAt(row, 0))) {
				values.put(table.getValueAt(row, 0), table.getValueAt(row, 1));
			}
		}
		return values.toString();
	}

	/** one point with a time; getDataPoints counts its calls and waits for the gate */
	private static class PointProvider implements PointDataProvider {
		/**
		 * calls counts getDataPoints invocations. gate is volatile so that a gate the test thread
		 * sets is seen by the loading thread. The initial count of 0 means calls do not block.
		 */
		final AtomicInteger calls = new AtomicInteger();
		volatile CountDownLatch gate = new CountDownLatch(0);
		private final List<DataPoint> points;

		PointProvider(double x, double y, double time) {
			points = List.of(new DataPoint() {
				@Override
				public Object getAttribute(int index) {
					// Every attribute index returns the time, since the only attribute is "time".
					return time;
				}

				@Override
				public double getX() {
					return x;
				}

				@Override
				public double getY() {
					return y;
				}
			});
		}

		@Override
		public String getName() {
			return "Points";
		}

		@Override
		public String[] getAttributeNames() {
			return new String[] {"time"};
		}

		@Override
		public Class<?>[] getAttributeTypes() {
			return new Class<?>[] {Double.class};
		}

		@Override
		public long getDataVersion() {
			return 1;
		}

		@Override
		public Iterable<? extends DataPoint> getDataPoints() {
			// The call is counted before blocking, so a load still waiting at the gate is already
			// counted.
			calls.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				// On interruption, the interrupt flag is set again and the points are returned
				// without waiting.
				Thread.currentThread().interrupt();
			}
			return points;
		}

		@Override
		public long size() {
			return points.size();
		}
	}

	/**
	 * Turns each coordinate array into a relation, with the optional fifth element as its single
	 * "departure" attribute.
	 */
	private static class TripProvider implements RelationDataProvider {
		private final List<RelationData> trips;

		TripProvider(List<double[]> coords) {
			trips = coords.stream().map(c -> (RelationData) new RelationData() {
				@Override
				public Object getAttribute(int index) {
					// Any index returns the fifth element, or null when the array has only four
					// elements.
					return c.length > 4 ? c[4] : null;
				}

				@Override
				public double getFromX() {
					return c[0];
				}

				@Override
				public double getFromY() {
					return c[1];
				}

				@Override
				public double getToX() {
					return c[2];
				}

				@Override
				public double getToY() {
					return c[3];
				}
			}).toList();
		}

		@Override
		public String getName() {
			return "Trips";
		}

		@Override
		public String[] getAttributeNames() {
			return new String[] {"departure"};
		}

		@Override
		public Class<?>[] getAttributeTypes() {
			return new Class<?>[] {Double.class};
		}

		@Override
		public long getDataVersion() {
			return 1;
		}

		@Override
		public Iterable<? extends RelationData> getRelations() {
			return trips;
		}

		@Override
		public long size() {
			return trips.size();
		}
	}
}
