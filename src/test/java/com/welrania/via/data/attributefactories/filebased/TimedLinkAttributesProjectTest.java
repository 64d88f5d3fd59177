/*
 * Imports a timed text attribute from CSV through the import chooser, saves the model as a project
 * file, opens it into a second model, and checks the reopened attribute's time span. Saving and
 * opening each run on a thread returned by ViaFileImpl; the test joins each with a 20 s limit and
 * fails if the thread is still alive, so a hang fails the test instead of blocking it.
 */
package com.welrania.via.data.attributefactories.filebased;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributeImportChooser;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Link attributes imported from a CSV file with a time column, saved with the project and opened
 * again: the reopened attributes span the same times.
 */
class TimedLinkAttributesProjectTest {

	/**
	 * Registers a LinuxHelper as the OSHelper, so the saving and the opening model are set up the
	 * same way.
	 */
	private static ViaModelImpl createModel() {
		ViaModelImpl model = new ViaTestSetup().model;
		model.registry().register(new LinuxHelper(), OSHelper.class);
		return model;
	}

	@Test
	void timedTextAttributeKeepsItsTimesInAReopenedProject(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(model, TestNetwork.load(model, dir));
		Path csv = dir.resolve("links.csv");
		// Rows at 0, 3600 and 7200 seconds give the expected span of 0 to 7200.
		Files.writeString(csv, "linkId,time,kind\n12,0,main\n12,3600,side\n23,7200,side\n");
		FilebasedAttributeFactory factory = (FilebasedAttributeFactory) layer.getLinkAttributeFactory("filebasedAttributes");
		factory.loadAttributesFromFile(csv.toFile(), layer.getLinkAttributesManager());

		// the user picks "time" as time attribute and confirms
		AttributeImportChooser chooser = TestDialogs.showing(AttributeImportChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// The time combo box is the one whose first item is "None". Finding it, choosing,
			// confirming and closing all run in one event-thread task.
			JComboBox<?> time = TestDialogs.find(chooser.getContentPane(), JComboBox.class, c -> "None".equals(c.getItemAt(0)));
			time.setSelectedItem("time");
			chooser.handleOk();
			chooser.dispose();
		});
		ViaTestSteps.await(() -> layer.getLinkAttributesManager().getAttributeByName("kind") != null);

		File file = dir.resolve("project.via").toFile();
		Thread saving = new ViaFileImpl(file.getAbsolutePath(), null).saveModel(model);
		saving.join(20000);
		assertFalse(saving.isAlive(), "saving did not end");
		ViaModelImpl opened = createModel();
		Thread opening = new ViaFileImpl(file, null).loadModel(opened);
		opening.join(20000);
		assertFalse(opening.isAlive(), "opening did not end");

		// The reopened network layer is expected at index 1 of the layer list.
		LinkAttribute kind = ((NetworkLayerImpl) opened.getLayers().get(1)).getLinkAttributesManager().getAttributeByName("kind");
		assertEquals(0f, kind.getMinTime());
		assertEquals(7200f, kind.getMaxTime());
	}
}
