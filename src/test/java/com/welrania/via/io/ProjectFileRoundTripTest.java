package com.welrania.via.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A project saved to a .via file as {@code ViaWindow.saveToFile} saves it (twice, as Save does on
 * a saved project) and opened again as {@code ViaWindow.openFile} opens it into an empty model.
 */
class ProjectFileRoundTripTest {

	/** The model behind the licence check, with the OS helper {@code Via}'s constructor registers. */
	private static ViaModelImpl createModel() {
		ViaModelImpl model = new ViaTestSetup().model;
		model.registry().register(new LinuxHelper(), OSHelper.class);
		return model;
	}

	private static void save(ViaModelImpl model, File file) throws InterruptedException {
		Thread saving = new ViaFileImpl(file.getAbsolutePath(), null).saveModel(model);
		saving.join(20000);
		assertFalse(saving.isAlive(), "saving did not end");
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
		assertFalse(dir.resolve("project.tmp.via").toFile().exists());

		ViaModelImpl opened = createModel();
		Thread opening = new ViaFileImpl(file, null).loadModel(opened);
		opening.join(20000);
		assertFalse(opening.isAlive(), "opening did not end");

		List<Layer> layers = opened.getLayers();
		assertEquals(2, layers.size());
		assertEquals(BackgroundLayer.class, layers.get(0).getClass());
		NetworkLayerImpl readNetwork = (NetworkLayerImpl) layers.get(1);
		assertEquals("Roads", readNetwork.getName());
		assertFalse(readNetwork.isActive());
		assertEquals(2, readNetwork.getNetwork().getLinksCount());
	}
}
