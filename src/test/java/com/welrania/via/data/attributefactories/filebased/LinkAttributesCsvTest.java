/*
 * Imports link attributes from CSV files into a network layer of a test model and checks the
 * values per link and time. Each test hands a file to the layer's file-based attribute factory,
 * which shows an AttributeImportChooser. The test finds that window, may change its id or time
 * column, confirms with handleOk on the event thread, and then polls the layer's attributes
 * manager until the named attribute appears. The three files cover a byte-order mark with numeric
 * and text columns, a bzip2-compressed file, and a time column with an empty value.
 */
package com.welrania.via.data.attributefactories.filebased;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributeImportChooser;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.awt.Window;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LinkAttributesCsvTest {

	@Test
	void csvColumnsBecomeLinkAttributesOfTheNetworkLayer(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Two links in opposite directions, so each CSV row can be told apart by its link id.
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="b" from="2" to="1" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""");

		// The lookup of "factor" below shows that the mark before the first column name was not
		// taken as part of the name.
		Path csv = dir.resolve("links.csv");
		// saved as a spreadsheet's "CSV UTF-8": with a byte-order mark before the first column name
		Files.writeString(csv, "\uFEFFfactor,linkId,kind\n1.5,a,main\n2,b,side\n");
		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		// as the "From File…" panel of the network's attribute setup: the factory the layer offers
		FilebasedAttributeFactory factory = (FilebasedAttributeFactory) layer.getLinkAttributeFactory("filebasedAttributes");
		// The chooser is shown apart from this call, so the test polls for it instead of taking it
		// from a return value.
		factory.loadAttributesFromFile(csv.toFile(), manager);

		// the user takes the id from the second column and imports all others
		AttributeImportChooser chooser = null;
		// Up to 100 rounds of 50 ms, about 5 s, looking through all windows for a showing chooser.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof AttributeImportChooser && w.isShowing()) {
					chooser = (AttributeImportChooser) w;
				}
			}
		}
		assertNotNull(chooser, "the import chooser is shown");
		AttributeImportChooser shown = chooser;
		// The id combo box is the one with three items, one per column; index 1 is linkId, the
		// second column.
		JComboBox<?> ids = TestDialogs.find(shown, JComboBox.class, c -> c.getItemCount() == 3);
		SwingUtilities.invokeAndWait(() -> ids.setSelectedIndex(1));
		// handleOk is called on the event thread directly rather than through a button.
		SwingUtilities.invokeAndWait(shown::handleOk);
		shown.dispose();

		LinkAttribute factor = null;
		LinkAttribute kind = null;
		// Up to 100 rounds of 20 ms wait for both attributes, which appear only after the chooser
		// is confirmed.
		for (int i = 0; i < 100 && (factor == null || kind == null); i++) {
			Thread.sleep(20);
			factor = manager.getAttributeByName("factor");
			kind = manager.getAttributeByName("kind");
		}
		assertNotNull(factor, "numeric column");
		assertNotNull(kind, "text column");
		Link a = layer.getLink(Id.create("a"));
		Link b = layer.getLink(Id.create("b"));
		// 1.5 and 2 make factor numeric; main and side make kind a text attribute read as
		// DiscreteLinkAttribute. Time 0 is passed because this file has no time column.
		assertEquals(1.5, ((NumericLinkAttribute) factor).getValue(a, 0), 1e-9);
		assertEquals(2.0, ((NumericLinkAttribute) factor).getValue(b, 0), 1e-9);
		assertEquals("side", ((DiscreteLinkAttribute) kind).getValue(b, 0));
	}

	/** A file chosen compressed, as the panel's file chooser offers it, is read as its plain form. */
	@Test
	void bzip2CompressedCsvIsRead(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes><node id="1" x="0" y="0"/><node id="2" x="1000" y="0"/></nodes>
				<links><link id="a" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/></links>
				""");
		// Apart from the .bz2 ending, the content is what a plain file would hold.
		Path csv = dir.resolve("links.csv.bz2");
		try (Writer w = IOUtils.getBufferedWriter(csv.toString())) {
			w.write("linkId,factor\na,1.5\n");
		}
		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		((FilebasedAttributeFactory) layer.getLinkAttributeFactory("filebasedAttributes")).loadAttributesFromFile(csv.toFile(), manager);

		AttributeImportChooser chooser = null;
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof AttributeImportChooser && w.isShowing()) {
					chooser = (AttributeImportChooser) w;
				}
			}
		}
		assertNotNull(chooser, "the import chooser is shown");
		// No column is chosen: linkId is the first column here, and the test expects the default
		// choices to take it as the id.
		SwingUtilities.invokeAndWait(chooser::handleOk);
		chooser.dispose();
		LinkAttribute factor = null;
		for (int i = 0; i < 100 && factor == null; i++) {
			Thread.sleep(20);
			factor = manager.getAttributeByName("factor");
		}
		assertNotNull(factor);
		assertEquals(1.5, ((NumericLinkAttribute) factor).getValue(layer.getLink(Id.create("a")), 0), 1e-9);
	}

	/** An empty value in a file with a time column leaves that time without value; the other values are read. */
	@Test
	void timedCsvWithAnEmptyValueIsRead(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes><node id="1" x="0" y="0"/><node id="2" x="1000" y="0"/></nodes>
				<links><link id="a" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/></links>
				""");
		Path csv = dir.resolve("speeds.csv");
		// The row for link a at 3600 has an empty speed.
		Files.writeString(csv, "linkId,time,speed\na,0,10\na,3600,\n");
		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		((FilebasedAttributeFactory) layer.getLinkAttributeFactory("filebasedAttributes")).loadAttributesFromFile(csv.toFile(), manager);

		AttributeImportChooser chooser = TestDialogs.showing(AttributeImportChooser.class);
		// The time combo box is found by its item count of five and set to index 3. The timed
		// values below show that the time column was taken.
		JComboBox<?> times = TestDialogs.find(chooser, JComboBox.class, c -> c.getItemCount() == 5);
		SwingUtilities.invokeAndWait(() -> times.setSelectedIndex(3));
		SwingUtilities.invokeAndWait(chooser::handleOk);
		chooser.dispose();
		ViaTestSteps.await(() -> manager.getAttributeByName("speed") != null);
		NumericLinkAttribute speed = (NumericLinkAttribute) manager.getAttributeByName("speed");
		// At 1800 the value of the row at time 0 applies, 10; at 3600 the empty value gives NaN.
		assertEquals(10, speed.getValue(layer.getLink(Id.create("a")), 1800), 1e-9);
		assertTrue(Double.isNaN(speed.getValue(layer.getLink(Id.create("a")), 3600)));
	}
}
