/*
 * Tests ViaModelImpl on three areas: the ordering, moving and removal of layers with the change
 * events sent to listeners in the registry, recalculating the extent from two threads at once, and
 * placeholder data sets being replaced by the data they load. Each test takes its model from a new
 * ViaTestSetup. Two stubs, TestLayer and TestData, set a flag when the model calls their removal
 * hook, so the tests can check those calls. Listeners are lambdas that append a short code for
 * each event to a list, so the expected order of events can be compared as a list of strings.
 */
package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasourceChangeListener;
import com.welrania.via.data.EmptyDataset;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.data.PlaceholderDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

public class ViaModelImplTest {

	/**
	 * Layer stub that draws nothing and returns a fixed extent; the test reads dataRemoved to
	 * confirm that removeLayer called removeData.
	 */
	private static final class TestLayer extends AbstractLayer {
		private final Extent extent;
		boolean dataRemoved = false;

		/**
		 * The typeName decides placement in the layer test: layers of type "Web Map" are expected
		 * to go below all layers except the bottom one.
		 */
		TestLayer(ViaModel model, String typeName, String name, Extent extent) {
			super(model, typeName, name);
			this.extent = extent;
		}

		@Override
		public void display(ViaDrawer drawer, float time) {
		}

		@Override
		public JPanel getSettingsPanel() {
			return null;
		}

		@Override
		public Extent getExtent() {
			// This may be null, as for the web map stubs, which then add nothing to recalcExtent.
			return this.extent;
		}

		@Override
		public void removeData() {
			this.dataRemoved = true;
		}
	}

	/**
	 * Dataset stub whose characteristic class is TestData, so
	 * getAllDataSetsForClass(TestData.class) finds every instance; removed records whether the
	 * model called remove.
	 */
	private static final class TestData implements Dataset {
		private final String name;
		boolean removed = false;

		TestData(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Left empty, so the name given at construction is the one the listeners print.
		 */
		public void setName(String name) {
		}

		public String getDescription() {
			return "";
		}

		public Class<? extends Dataset> getCharacteristicClass() {
			return TestData.class;
		}

		public void load() {
		}

		public void remove() {
			this.removed = true;
		}

		public JPanel getSettingsPanel() {
			return null;
		}

		public DataWriter getDataWriter() {
			return null;
		}

		public DataReader getDataReader(long writerVersion) {
			return null;
		}

		public ScriptDataset getScriptingDataset(ScriptContext context) {
			return null;
		}

		public void addPropertyChangeListener(PropertyChangeListener l) {
		}

		public void removePropertyChangeListener(PropertyChangeListener l) {
		}
	}

	@Test
	void layersAreAddedMovedAndRemovedAndListenersInTheRegistryAreTold() {
		// The setup model already holds one layer, which the assertion below shows is the
		// BackgroundLayer at index 0.
		ViaModelImpl model = new ViaTestSetup().model;
		Layer background = model.getLayers().get(0);
		List<String> told = new ArrayList<>();
		// Each event becomes "+name" when a layer is added, "-name" when it is removed, and
		// "~name" otherwise, which is what a move produces.
		LayerChangeListener listener = e -> told.add((e.layerAdded ? "+" : e.layerRemoved ? "-" : "~") + e.layer.getName());
		model.registry().register(listener);

		// On x, a spans 0 to 10 and b spans 100 to 200; the two web map stubs have no extent.
		TestLayer a = new TestLayer(model, "Test", "a", new AbstractLayer.Extent(0, 0, 10, 10));
		TestLayer web1 = new TestLayer(model, "Web Map", "w1", null);
		TestLayer b = new TestLayer(model, "Test", "b", new AbstractLayer.Extent(100, 100, 200, 200));
		TestLayer web2 = new TestLayer(model, "Web Map", "w2", null);
		model.addLayer(a);
		model.addLayer(web1);
		model.addLayer(b);
		model.addLayer(web2);
		// web maps go beneath all other layers but the bottom one, in the order added
		assertEquals(List.of(background, web1, web2, a, b), model.getLayers());
		assertSame(background, model.getLayer(BackgroundLayer.class));
		assertEquals(List.of(web1, web2, a, b), model.getAllLayers(TestLayer.class));

		// as the layer list drops a dragged layer onto a panel, counted from the top (b, a, w2, w1,
		// background): the layer goes right above the one shown there
		assertTrue(model.moveLayer(b, 2));
		assertEquals(List.of(background, web1, web2, b, a), model.getLayers());
		// Panel 0 is now a, the top layer, so w1 goes above it and becomes the last entry in the
		// list.
		assertTrue(model.moveLayer(web1, 0));
		assertEquals(List.of(background, web2, b, a, web1), model.getLayers());

		// The extent's maxX is 200 from b; a reaches only 10.
		assertEquals(200, model.recalcExtent().maxX);
		assertTrue(model.removeLayer(b));
		assertTrue(b.dataRemoved);
		// A second removal of the same layer returns false and sends no event, as the expected
		// list at 173 confirms.
		assertFalse(model.removeLayer(b));
		// a removed layer widens the extent no longer
		assertEquals(10, model.recalcExtent().maxX);
		// Each move sends one "~" event, and the removal sends one "-" event.
		assertEquals(List.of("+a", "+w1", "+b", "+w2", "~b", "~w1", "-b"), told);

		// deferred events are told when the deferral ends; the bottom layer survives clearing
		model.deferChangeEvents(true);
		model.removeAllLayers();
		assertEquals(List.of(background), model.getLayers());
		// The count is still 7, so nothing was sent while deferral was on.
		assertEquals(7, told.size());
		model.deferChangeEvents(false);
		assertEquals(List.of("-w2", "-a", "-w1"), told.subList(7, told.size()));

		// a listener removed from the registry hears no more
		model.registry().remove(listener);
		model.addLayer(a);
		// 7 events plus the 3 deferred ones make 10; re-adding a adds no entry.
		assertEquals(10, told.size());
	}

	/** A load thread recalculates the extent while the view does the same (XyLayer.setDisplayCache). */
	@Test
	void theExtentRecalculatedOnTwoThreadsAtOnceStaysWhole() throws Exception {
		ViaModelImpl model = new ViaTestSetup().model;
		model.addLayer(new TestLayer(model, "Test", "a", new AbstractLayer.Extent(0, 0, 10, 10)));
		model.addLayer(new TestLayer(model, "Test", "b", new AbstractLayer.Extent(5, 5, 20, 20)));
		// A CopyOnWriteArrayList is used because both threads append to it at the same time.
		List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
		Runnable recalc = () -> {
			// Each loop stops early once either thread has recorded a failure.
			for (int i = 0; i < 20000 && failures.isEmpty(); i++) {
				try {
					model.recalcExtent();
				} catch (Throwable t) {
					failures.add(t);
				}
				// A false result from isWgs84 right after a recalculation is taken to mean that
				// the extent was seen empty in the middle of an update.
				if (!model.isWgs84()) {
					failures.add(new AssertionError("the extent was seen empty"));
				}
			}
		};
		// One loop runs on a new thread while the same loop runs on the test thread. The join
		// waits for the thread before the assertions.
		Thread loader = new Thread(recalc);
		loader.start();
		recalc.run();
		loader.join();
		assertEquals(List.of(), failures);
		// The union of 0..10 and 5..20 gives a maxX of 20.
		assertEquals(20, model.recalcExtent().maxX);
	}

	@Test
	void loadedDataTakesThePlaceOfItsPlaceholder() throws Exception {
		ViaModelImpl model = new ViaTestSetup().model;
		List<String> told = new ArrayList<>();
		// The placeholder's name is that of the data set it wraps, so "+loaded (placeholder)" and
		// "+loaded" can be told apart only by the suffix.
		DatasourceChangeListener listener = e -> told.add((e.added ? "+" : "-") + e.dataset.getName()
				+ (e.dataset instanceof PlaceholderDataset ? " (placeholder)" : ""));
		model.registry().register(listener);
		DataManager data = model.getDataManager();

		TestData first = new TestData("first");
		TestData loaded = new TestData("loaded");
		TestData last = new TestData("last");
		PlaceholderDataset placeholder = new PlaceholderDataset(loaded);
		model.addDataSource(first, true);
		model.addDataSource(placeholder, true);
		model.addDataSource(last, true);
		// The EmptyDataset is expected to be left out of getDataSources, as the next assertion
		// shows.
		model.addDataSource(new EmptyDataset(), true);
		assertEquals(List.of(first, placeholder, last), model.getDataSources());

		// as after a file is opened: the data set loads in the background, then replaces its
		// placeholder at the same place
		placeholder.load();
		// The replacement happens in the background, so the test waits for ViaBackgroundWorker
		// before checking the list.
		ViaBackgroundWorker.waitUntilFinished();
		assertEquals(List.of(first, loaded, last), model.getDataSources());
		assertEquals(Set.of(first, loaded, last), new HashSet<>(data.getAllDataSetsForClass(TestData.class)));
		// After the swap the placeholder can no longer be found by its class.
		assertTrue(data.getAllDataSetsForClass(PlaceholderDataset.class).isEmpty());

		model.removeDataSource(loaded);
		assertTrue(loaded.removed);
		assertEquals(List.of(first, last), model.getDataSources());
		assertEquals(Set.of(first, last), new HashSet<>(data.getAllDataSetsForClass(TestData.class)));
		// A second removal of a data set that is already removed adds no event.
		model.removeDataSource(loaded);
		// The placeholder's removal is sent before the loaded data set's addition.
		assertEquals(List.of("+first", "+loaded (placeholder)", "+last", "-loaded (placeholder)", "+loaded", "-loaded"), told);
	}
}
