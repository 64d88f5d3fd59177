/*
 * Saves a model to a project file with ViaFileImpl.saveModel and reads it back into a fresh model
 * with loadModel. Each helper joins the returned thread for at most 20 s. Every model built here
 * comes from createModel, so saved and reopened models have the same OS helper registered. The
 * tests check labels added or deleted in a reopened project and layer name and visibility after a
 * second save. They also check a facility attribute, a zipped project in the older "pvis/" layout,
 * and the agents layer's animate option.
 */
package com.welrania.via.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project saved to a .via file as {@code ViaWindow.saveToFile} saves it (twice, as Save does on
 * a saved project) and opened again as {@code ViaWindow.openFile} opens it into an empty model.
 */
class ProjectFileRoundTripTest {

	/** The model behind the licence check, with the OS helper {@code Via}'s constructor registers. */
	private static ViaModelImpl createModel() {
		// LinuxHelper is registered under the OSHelper key, whatever platform the test runs on.
		ViaModelImpl model = new ViaTestSetup().model;
		model.registry().register(new LinuxHelper(), OSHelper.class);
		return model;
	}

	private static void save(ViaModelImpl model, File file) throws InterruptedException {
		// The thread is joined for at most 20 s; if it is still alive after that, the test fails
		// instead of hanging.
		Thread saving = new ViaFileImpl(file.getAbsolutePath(), null).saveModel(model);
		saving.join(20000);
		assertFalse(saving.isAlive(), "saving did not end");
	}

	private static ViaModelImpl open(File file) throws Exception {
		ViaModelImpl opened = createModel();
		// The target model is new and empty apart from what createModel sets up, so every layer
		// found afterwards was read from the file.
		Thread opening = new ViaFileImpl(file, null).loadModel(opened);
		opening.join(20000);
		assertFalse(opening.isAlive(), "opening did not end");
		return opened;
	}

	/** Labels are added as AddLabelDialog adds them: created by the layer's dataset, then added to the layer. */
	private static void addLabel(LabelLayer layer, double x, double y, String value) {
		// A label is created by the layer's dataset and only then added to the layer.
		layer.addLabel(layer.getDataset().createLabel(x, y, value));
	}

	@Test
	void labelAddedToAReopenedProjectKeepsTheLoadedLabels(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(model, "label", Collections.emptyMap());
		addLabel(layer, 1, 2, "first");
		addLabel(layer, 3, 4, "second");
		File file = dir.resolve("labels.via").toFile();
		save(model, file);

		// Index 1 is the label layer; index 0 holds the background layer every model starts with.
		LabelLayer opened = (LabelLayer) open(file).getLayers().get(1);
		addLabel(opened, 5, 6, "third");
		// The two loaded labels must still be there, in order, with the new one after them, so
		// adding a label must not replace a loaded one.
		assertEquals(List.of("first 1.0", "second 3.0", "third 5.0"), opened.getDataset().getLabels().values().stream()
				.map(label -> label.getValue() + " " + label.getX()).toList());
	}

	/**
	 * In a reopened project a loaded label is deleted (as EditLabelDialog deletes it) and a label is
	 * added: the new label, which may get the deleted label's id, has no attribute value of its own.
	 */
	@Test
	void labelAddedAfterDeletingALoadedLabelHasNoAttributeValue(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(model, "label", Collections.emptyMap());
		addLabel(layer, 1, 2, "first");
		addLabel(layer, 3, 4, "second");
		Label second = layer.getDataset().getLabels().values().stream().filter(l -> "second".equals(l.getValue())).findFirst().orElseThrow();
		// Only the second label gets an "owner" value, "city".
		layer.getDataset().addDiscreteAttribute("owner").put(second.getId(), "city");
		File file = dir.resolve("labels.via").toFile();
		save(model, file);

		LabelLayer opened = (LabelLayer) open(file).getLayers().get(1);
		// The label is found by the id it had before saving and removed from the reopened layer.
		opened.removeLabel(opened.getLabel(second.getId()));
		addLabel(opened, 5, 6, "third");
		Label third = opened.getDataset().getLabels().values().stream().filter(l -> "third".equals(l.getValue())).findFirst().orElseThrow();
		// If the new label takes the deleted label's id, the deleted label's "city" must not carry
		// over to it.
		assertNull(opened.getDataset().getDiscreteAttributeValues("owner").get(third.getId()));
	}

	@Test
	void savedProjectOpensWithTheSameLayersAndSettings(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		AbstractLayer network = TestNetwork.addLayer(model, TestNetwork.load(model, dir));
		network.setName("Network 1");
		File file = dir.resolve("project.via").toFile();
		save(model, file);
		// saving again replaces the file through a temporary one
		network.setName("Roads");
		network.setActive(false);
		save(model, file);
		// After the save no temporary file is left next to the project.
		assertFalse(dir.resolve("project.tmp.via").toFile().exists());

		List<Layer> layers = open(file).getLayers();
		assertEquals(2, layers.size());
		// The background layer comes first even though the test added only the network layer.
		assertEquals(BackgroundLayer.class, layers.get(0).getClass());
		NetworkLayerImpl readNetwork = (NetworkLayerImpl) layers.get(1);
		assertEquals("Roads", readNetwork.getName());
		assertFalse(readNetwork.isActive());
		// Two links show that the network data, not just the layer settings, came back from the
		// file.
		assertEquals(2, readNetwork.getNetwork().getLinksCount());
	}

	@Test
	void facilityAttributeFromTheFileIsThereOnceInTheReopenedLayer(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		// The facility has a z coordinate of 4 in its source file.
		FacilitiesDataset facilities = DataLoading.load(model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="200" y="100" z="4"><activity type="shop"/></facility>
				</facilities>
				""", FacilitiesDataset.class);
		model.addLayer(DataLoading.layerFactory(model, "facilities").createLayer(Map.of("Facilities", facilities)));
		File file = dir.resolve("facilities.via").toFile();
		save(model, file);

		FacilitiesLayerImpl opened = (FacilitiesLayerImpl) open(file).getLayers().get(1);
		// Exactly one attribute named "z" must exist, so the value read from the file is not added
		// a second time when the project is reopened.
		assertEquals(1, opened.attributes().getAttributes().stream().filter(a -> "z".equals(a.getName())).count());
	}

	/** A project of the older layout (entries under "pvis/") opens from a folder whose path holds "via". */
	@Test
	void olderProjectOpensFromAFolderNamedVia(@TempDir Path dir) throws Exception {
		// The folder is named "via-projects" so the project path holds "via", and the file has the
		// .pvis extension.
		File file = Files.createDirectory(dir.resolve("via-projects")).resolve("old.pvis").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Both entries sit under "pvis/": a table of contents with no entries and a config
			// whose settings group sets customMinTime to 3600.
			zip.putNextEntry(new ZipEntry("pvis/toc.xml"));
			zip.write("<?xml version=\"1.0\"?><toc><entries></entries></toc>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("pvis/config.xml"));
			zip.write(("<?xml version=\"1.0\"?><configuration><group name=\"settings\">"
					+ "<param name=\"customMinTime\">3600.0</param></group></configuration>").getBytes(StandardCharsets.UTF_8));
		}

		// The custom start time from the old config must reach the reopened model's time model.
		assertEquals(3600f, open(file).timeModel().getCustomMinTime());
	}

	@Test
	void agentsLayerReopensWithItsAnimateStartOptionShown(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		// The agents layer is built from the test network and trips events.
		AbstractLayer agents = DataLoading.layerFactory(model, "agents")
				.createLayer(Map.of("Network", TestNetwork.load(model, dir), "Events", TestNetwork.trips(model, dir, 100)));
		model.addLayer(agents);
		// The first checkbox in the layer's settings panel is taken as the animate-start option,
		// and it is clicked on the event thread before saving.
		JCheckBox animate = TestDialogs.find((Container) agents.getSettingsPanel(), JCheckBox.class, c -> true);
		SwingUtilities.invokeAndWait(animate::doClick);
		File file = dir.resolve("agents.via").toFile();
		save(model, file);

		AbstractLayer opened = (AbstractLayer) open(file).getLayers().get(1);
		assertFalse(TestDialogs.find((Container) opened.getSettingsPanel(), JCheckBox.class, c -> true).isSelected());
	}
}
