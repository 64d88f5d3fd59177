package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.styles.GlobalStyles;

import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayerStylesDialogTest {

	/**
	 * A global style kept from an earlier session and a document style saved under the same
	 * suggested name but with other settings: "Manage Styles…", as the layers control opens it,
	 * lists both, and OK without a change keeps the global style.
	 */
	@Test
	void okWithoutChangesKeepsAGlobalStyleThatOnlySharesItsName(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		AbstractLayer layer = TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		GlobalStyles globalStyles = s.model.getGlobalStyles();
		Group global = new Group("New Style 0");
		((StylesLayer) layer).saveStyle(global);
		global.addParam("from", "an earlier session");
		globalStyles.addGlobalStyle(layer.getClass(), global);
		// the styles of the document are kept per layer class, for all models
		Group document = layer.getStylesManager().add("New Style 0");
		LayerStylesDialog[] dialog = new LayerStylesDialog[1];
		try {
			((StylesLayer) layer).saveStyle(document);
			// Opened with invokeLater so that the test thread can go on to find the dialog and
			// click it while it shows.
			SwingUtilities.invokeLater(() -> new LayerStylesDialog(null, layer, globalStyles).setVisible(true));
			dialog[0] = TestDialogs.showing(LayerStylesDialog.class);
			// Two rows: the same suggested name does not merge the global style with the document
			// style.
			assertEquals(2, TestDialogs.find(dialog[0], JTable.class, t -> true).getRowCount());
			TestDialogs.click(dialog[0], "OK");
			// The empty task runs only after the tasks queued before it, including the handling of
			// OK, have run.
			SwingUtilities.invokeAndWait(() -> { });

			assertEquals(global, globalStyles.getGlobalStyles(layer.getClass()).get("New Style 0"));
		} finally {
			// The document styles outlive this model, so the test removes them to keep later tests
			// from seeing them.
			for (Group style : layer.getStylesManager().getStyles()) {
				layer.getStylesManager().remove(style);
			}
			if (dialog[0] != null) {
				SwingUtilities.invokeAndWait(dialog[0]::dispose);
			}
		}
	}
}
