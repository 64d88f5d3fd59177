package com.welrania.via.layers.network.linkattributes.difference;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The difference attribute's settings panel, as the attribute setup of a layer shows it.
 */
class DifferenceAttributeTest {

	@Test
	void createWithoutAttributesToChooseLeavesTheButtonUsable() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		LinkAttributeFactory factory = s.model.registry().findAll(LinkAttributeFactory.class).stream()
				.filter(f -> f instanceof DifferenceLinkAttributeFactory).findFirst().orElseThrow();
		// offered for attributes that are no network's, with no network open: nothing to choose
		JPanel panel = factory.getSettingsPanel(null);
		JButton create = TestDialogs.find(panel, JButton.class, b -> "Create Attribute".equals(b.getText()));
		SwingUtilities.invokeAndWait(create::doClick);
		assertTrue(create.isEnabled());
	}
}
