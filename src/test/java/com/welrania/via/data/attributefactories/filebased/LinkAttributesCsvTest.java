package com.welrania.via.data.attributefactories.filebased;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributeImportChooser;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LinkAttributesCsvTest {

	@Test
	void csvColumnsBecomeLinkAttributesOfTheNetworkLayer(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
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

		Path csv = dir.resolve("links.csv");
		Files.writeString(csv, "linkId,factor,kind\na,1.5,main\nb,2,side\n");
		NetworkLinksAttributesManager manager = layer.getLinkAttributesManager();
		// as the "From File…" panel of the network's attribute setup: the factory the layer offers
		FilebasedAttributeFactory factory = (FilebasedAttributeFactory) layer.getLinkAttributeFactory("filebasedAttributes");
		factory.loadAttributesFromFile(csv.toFile(), manager);

		// the user confirms the chooser as proposed: id from the first column, all others imported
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
		AttributeImportChooser shown = chooser;
		SwingUtilities.invokeAndWait(shown::handleOk);
		shown.dispose();

		LinkAttribute factor = null;
		LinkAttribute kind = null;
		for (int i = 0; i < 100 && (factor == null || kind == null); i++) {
			Thread.sleep(20);
			factor = manager.getAttributeByName("factor");
			kind = manager.getAttributeByName("kind");
		}
		assertNotNull(factor, "numeric column");
		assertNotNull(kind, "text column");
		Link a = layer.getLink(Id.create("a"));
		Link b = layer.getLink(Id.create("b"));
		assertEquals(1.5, ((NumericLinkAttribute) factor).getValue(a, 0), 1e-9);
		assertEquals(2.0, ((NumericLinkAttribute) factor).getValue(b, 0), 1e-9);
		assertEquals("side", ((DiscreteLinkAttribute) kind).getValue(b, 0));
	}
}
