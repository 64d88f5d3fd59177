/*
 * Drives the metadata manager's export and import through its menu and dialogs, with one saved
 * background style and one view as the data. Each menu item is clicked on the event thread, the
 * test waits for the dialog to show, ticks every top entry of its tree table and answers the file
 * chooser. Between export and import the styles and views are cleared, so whatever the assertions
 * find was read back from the file. The file chooser comes after the button for export but before
 * the dialog for import, and the steps follow that order.
 */
package com.welrania.via.extensions.metaDataManager;

import static com.welrania.via.TestDialogs.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTreeTableModel;
import com.welrania.via.extensions.metaDataManager.treetable.State;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.tools.ViaTool;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Meta Data" menu of the metadata manager plug-in: what is ticked in the export dialog is
 * written to the chosen file, and what is ticked in the import dialog for that file comes back.
 */
class MetaDataManagerDialogsTest {

	@Test
	void tickedEntriesGoOutAndComeBackThroughTheDialogs(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new MetaDataManagerPlugin().getExtensions()) {
			e.init(s.model);
		}
		try {
			BackgroundLayer background = s.model.getLayer(BackgroundLayer.class);
			StylesManager styles = background.getStylesManager();
			// Clearing first leaves only the style saved next, so the list asserted at the end is
			// known.
			styles.clear();
			background.saveStyle("night");
			ViewsTool views = (ViewsTool) s.model.registry().find(ViewsTool.class);
			views.removeAllViews();
			views.addView("harbour", new Rectangle2D.Double(10.5, -20, 300, 200.25), 0.25f);
			// The menu stays null unless a MetaDataManagerTool is registered; its first menu entry
			// is the menu whose item 1 exports and item 0 imports.
			JMenu menu = null;
			for (ViaTool t : s.model.registry().findAll(ViaTool.class)) {
				if (t instanceof MetaDataManagerTool) {
					menu = (JMenu) t.getMenuEntries()[0];
				}
			}
			Path file = dir.resolve("meta.xml");

			// invokeLater keeps the test thread free to wait for the dialog with
			// TestDialogs.showing while the click runs on the event thread.
			SwingUtilities.invokeLater(menu.getItem(1)::doClick);
			MetaDataManagerExportDialog export = TestDialogs.showing(MetaDataManagerExportDialog.class);
			SwingUtilities.invokeAndWait(() -> tickAll(export));
			TestDialogs.click(export, "Export Selected\u2026");
			choose(file);
			// Waiting for the dialog to hide keeps the clearing below from running before the
			// export has finished.
			ViaTestSteps.await(() -> !export.isShowing());

			styles.clear();
			views.removeAllViews();
			SwingUtilities.invokeLater(menu.getItem(0)::doClick);
			choose(file);
			MetaDataManagerImportDialog imp = TestDialogs.showing(MetaDataManagerImportDialog.class);
			SwingUtilities.invokeAndWait(() -> tickAll(imp));
			TestDialogs.click(imp, "Import Selected");
			ViaTestSteps.await(() -> !imp.isShowing());

			// the layer's current style comes back as a saved style, next to the saved one
			assertEquals("[Background, night]", styles.getStyles().stream().map(g -> g.name).toList().toString());
			assertEquals(1, views.getViews().size());
			assertEquals("harbour", views.getViews().get(0).name);
			assertEquals(new Rectangle2D.Double(10.5, -20, 300, 200.25), views.getViews().get(0).visRect);
		} finally {
			s.view.getPainter().dispose();
		}
	}

	/** Ticks the top entries of the dialog's tree, as a click on their check boxes does. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void tickAll(JDialog dialog) {
		// Column 1 of the tree table holds the tick state, so setting it on the model does what a
		// click on the check box does.
		DialogTreeTableModel model = (DialogTreeTableModel) find(dialog.getContentPane(), JXTreeTable.class, t -> true).getTreeTableModel();
		for (Object e : ((DialogTree.TreeGroup) model.getRoot()).getElements()) {
			model.setValueAt(State.CHECKED, e, 1);
		}
	}

	/**
	 * The one-element array lets the lambda keep the chooser it found; await retries until a
	 * chooser shows, and this returns without waiting for it to close.
	 */
	private static void choose(Path file) throws InterruptedException {
		JFileChooser[] chooser = new JFileChooser[1];
		ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
		SwingUtilities.invokeLater(() -> {
			chooser[0].setSelectedFile(file.toFile());
			chooser[0].approveSelection();
		});
	}

	/** the file chooser showing in a dialog, or null */
	private static JFileChooser fileChooser() {
		// Only showing dialogs are searched, since Window.getWindows also lists windows that are
		// hidden or disposed.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JFileChooser c = find((JDialog) w, JFileChooser.class, x -> true);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}
}
