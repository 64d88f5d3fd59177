package com.welrania.via.extensions.emissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The emissions extension started as {@code Via.loadPlugins} starts it: its layer reads the
 * emission events and gives the network layer pollutant attributes per link.
 */
class EmissionsPluginTest {

	/**
	 * Two events for different vehicles on link 12 within one bin: the sum adds their grams, and
	 * the per-km value divides by both vehicles' distance.
	 */
	@Test
	void twoVehiclesOnALinkInOneTimeSlotCountTwiceTheDistance(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Only the emissions extension is started here, which is enough for the layer factory
		// below.
		new EmissionsExtension().init(s.model);
		NetworkDataset network = TestNetwork.load(s.model, dir);
		NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, network);
		// two vehicles drive along link 12 (1000 m) within the same five minutes
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="100.0" type="warmEmissionEvent" linkId="12" vehicleId="v1" CO="1.0"/>
				<event time="200.0" type="warmEmissionEvent" linkId="12" vehicleId="v2" CO="3.0"/>
				</events>
				""", EventsDataset.class);
		// The factory is looked up by its registered name and given the network and the events.
		s.model.addLayer(DataLoading.layerFactory(s.model, "emisisons").createLayer(Map.of("Network", network, "Events", events)));
		// The events are loaded after the layer is in the model; the background work this starts
		// is then waited for.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		// The attributes appear asynchronously, so the test waits for the last one it reads.
		ViaTestSteps.await(() -> manager.getAttributeByName("CO (per vehicle-km)") != null);
		NumericLinkAttribute sum = (NumericLinkAttribute) manager.getAttributeByName("CO (sum per link)");
		NumericLinkAttribute perKm = (NumericLinkAttribute) manager.getAttributeByName("CO (per vehicle-km)");
		// Values are read for a time only after hasNewData has been called for that time.
		sum.hasNewData(0);
		// 1.0 g + 3.0 g of CO = 4 g on link 12.
		assertEquals(4, sum.getValue(Id.create("12"), 0), 1e-9);
		// Two vehicles × 1 km = 2 vehicle-km; 4 g / 2 vehicle-km = 2 g per vehicle-km.
		assertEquals(2, perKm.getValue(Id.create("12"), 0), 1e-9, "4 g over 2 vehicle-km");
	}

	/** A time later in the same bin as the event shows the event's emissions, as at the bin's start. */
	@Test
	void emissionsCountForTheWholeTimeBinTheyFallIn(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = oneWarmEvent(s, dir);
		NumericLinkAttribute sum = (NumericLinkAttribute) layer.getLinkAttributesManager().getAttributeByName("CO (sum per link)");
		// 800 s is in the quarter hour and in the hour of the event at 100 s
		sum.hasNewData(800);
		assertEquals(1, sum.getValue(Id.create("12"), 800), 1e-9);
	}

	@Test
	void warmEmissionsAloneAreListedForTheValueClasses(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// no cold emission events: the values still have a time range to be listed from
		NetworkLayerImpl layer = oneWarmEvent(s, dir);

		// as the mapping dialogs list the values to classify them
		List<Double> values = new ArrayList<>();
		((NumericLinkAttribute) layer.getLinkAttributesManager().getAttributeByName("CO (sum per link)")).listValues((value, weight) -> values.add(value));
		// The single event's 1.0 g must be among the listed values, although there are no cold
		// emission events.
		assertTrue(values.contains(1.0), "listed: " + values);
	}

	@Test
	void reopenedProjectGivesTheNetworkItsPollutantAttributes(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Each of the two models gets its own OSHelper in its registry before saving or loading.
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		NetworkLayerImpl layer = oneWarmEvent(s, dir);
		// saved and opened again as ViaWindow saves and opens a project
		File file = dir.resolve("emissions.via").toFile();
		// The save runs in the background; join waits for it before the project is opened again.
		new ViaFileImpl(file.getAbsolutePath(), null).saveModel(s.model).join(20000);
		ViaTestSetup o = new ViaTestSetup();
		o.model.registry().register(new LinuxHelper(), OSHelper.class);
		// The extension is started on the new model before loading, so the emissions layer stored
		// in the project can be made again.
		new EmissionsExtension().init(o.model);
		new ViaFileImpl(file, null).loadModel(o.model).join(20000);

		NetworkLayerImpl opened = o.model.getAllLayers(NetworkLayerImpl.class).get(0);
		NumericLinkAttribute sum = (NumericLinkAttribute) opened.getLinkAttributesManager().getAttributeByName("CO (sum per link)");
		assertNotNull(sum, "the emissions read from the project are offered on the links");
		assertEquals(1, sum.getValue(Id.create("12"), 0), 1e-9);
	}

	@Test
	void aRemovedLayerGivesTheNetworkNoPollutantsWhenAnotherNetworkLayerIsAdded(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = oneWarmEvent(s, dir);
		// The emissions layer is the one added last by oneWarmEvent.
		Layer emissions = s.model.getLayers().get(s.model.getLayers().size() - 1);

		s.model.removeLayer(emissions);
		// Adding another network layer over the same dataset after the removal must give the first
		// layer no CO attribute once the background work is done.
		TestNetwork.addLayer(s.model, layer.getNetworkDataset());
		ViaBackgroundWorker.waitUntilFinished();
		assertNull(layer.getLinkAttributesManager().getAttributeByName("CO (sum per link)"));
	}

	/**
	 * The emissions layer made by its factory over the test network, with one warm CO event on
	 * link 12; the network layer is returned once it has the pollutant attributes.
	 */
	private static NetworkLayerImpl oneWarmEvent(ViaTestSetup s, Path dir) throws Exception {
		new EmissionsExtension().init(s.model);
		NetworkDataset network = TestNetwork.load(s.model, dir);
		NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, network);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="100.0" type="warmEmissionEvent" linkId="12" vehicleId="v1" CO="1.0"/>
				</events>
				""", EventsDataset.class);
		s.model.addLayer(DataLoading.layerFactory(s.model, "emisisons").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// The attributes are made asynchronously; the layer is returned only once "CO (sum per
		// link)" exists.
		ViaTestSteps.await(() -> layer.getLinkAttributesManager().getAttributeByName("CO (sum per link)") != null);
		return layer;
	}
}
