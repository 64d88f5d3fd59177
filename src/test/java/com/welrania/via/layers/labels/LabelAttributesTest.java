/*
 * Drives the label layer's setup dialog through real clicks on a Swing event thread, and sets the
 * layer's display settings directly before screenshots. The helpers open the dialog by its gear
 * button, add attributes through the create dialog, close it with OK and wait for the apply, and
 * dispose any dialog left showing. Clicks that open a modal dialog go through invokeLater and are
 * followed by polling for the dialog, so the test thread never waits on a blocked event thread.
 */
package com.welrania.via.layers.labels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaView;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.layers.labels.attributes.DiscreteLabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttribute;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.layers.labels.dataSettings.AttributesTablePanel;
import com.welrania.via.layers.labels.dataSettings.CreateOrEditAttributeDialog;
import com.welrania.via.layers.labels.dataSettings.DataSettings;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The label attributes table of the label layer's setup, opened by its gear as a user does.
 */
class LabelAttributesTest {

	/**
	 * Adds a numeric "pop", deletes it from the table, then adds a discrete "pop" under the same
	 * name; the new attribute must exist as discrete and hold no value for the label.
	 */
	@Test
	void aDeletedAttributeCanBeAddedAgainUnderItsName() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ColorGradients gradients = new ColorGradients();
		// Gradients and the default numeric colour mappings go into the registry before the layer
		// is added, as in the other test that makes a numeric attribute through the dialog.
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		Label label = layer.createLabel(500, 500, "first");
		// A label already on the layer, so the attribute that is added later has a label to give a
		// value to.
		layer.addLabel(label);
		try {
			SetupDialog dialog = openSetup(layer);
			addAttribute(dialog, "pop", "numeric");
			// Each dialog session ends with OK, so the next one opens on settings already applied.
			ok(dialog);

			SetupDialog table = openSetup(layer);
			// The table holds three rows before "pop" is added, so "pop" is row 3, and column 3 of
			// that row holds its delete button.
			JButton delete = (JButton) TestDialogs.find(table, JTable.class, t -> true).getValueAt(3, 3);
			// invokeLater, because the click shows a question that would hold invokeAndWait until
			// it is answered.
			SwingUtilities.invokeLater(delete::doClick);
			// A one-element array, so the polling lambda can hand back the pane it found.
			JOptionPane[] question = new JOptionPane[1];
			ViaTestSteps.await(() -> (question[0] = showingOptionPane()) != null);
			TestDialogs.click(question[0], "Yes");
			// Deletion is done once the table is back to its three rows.
			ViaTestSteps.await(() -> TestDialogs.find(table, JTable.class, t -> true).getRowCount() == 3);
			ok(table);

			SetupDialog again = openSetup(layer);
			addAttribute(again, "pop", "discrete");
			ok(again);
			// A discrete attribute gives "" for a label without a value; a value left over from
			// the numeric "pop" would give something else.
			assertEquals("", ((DiscreteLabelAttribute) layer.getAttributesManager().getAttributeByName("pop")).getValue(label));
		} finally {
			close(s);
		}
	}

	/** A new numeric attribute opened in its edit dialog before OK is still created numeric. */
	@Test
	void anEditedNumericAttributeStaysNumeric() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		try {
			SetupDialog dialog = openSetup(layer);
			addAttribute(dialog, "pop", "numeric");
			JTable table = TestDialogs.find(dialog, JTable.class, t -> true);
			// Waits for the fourth row, the new attribute, before reading its edit button from
			// column 2.
			ViaTestSteps.await(() -> table.getRowCount() > 3);
			JButton edit = (JButton) table.getValueAt(3, 2);
			// The edit dialog opens as a dialog that holds the event thread, hence invokeLater and
			// the wait for it to show.
			SwingUtilities.invokeLater(edit::doClick);
			CreateOrEditAttributeDialog editDialog = TestDialogs.showing(CreateOrEditAttributeDialog.class);
			TestDialogs.click(editDialog, "OK");
			// The edit dialog must be closed before the setup dialog's OK can be clicked.
			ViaTestSteps.await(() -> !editDialog.isShowing());
			ok(dialog);
			assertTrue(layer.getAttributesManager().getAttributeByName("pop") instanceof NumericLabelAttribute);
		} finally {
			close(s);
		}
	}

	/**
	 * An attribute renamed in the attributes table keeps its values under its new name, and a new
	 * attribute may take the old name.
	 */
	@Test
	void aRenamedAttributeKeepsItsValuesAndFreesItsName() {
		ViaTestSetup s = new ViaTestSetup();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		Label label = layer.createLabel(500, 500, "first");
		layer.addLabel(label);
		// Works on the table panel without the dialog; reloadDataSettings loads the layer's
		// current attribute settings before any change.
		AttributesTablePanel table = new AttributesTablePanel(layer);
		table.reloadDataSettings();
		DataSettings pop = new DataSettings();
		pop.name = "pop";
		pop.dataType = DataSettings.DataType.numeric;
		table.addOrUpdateDataSettings(pop);
		// Applying creates "pop" on the layer, so the value 7.0 can be stored under it.
		table.applyDataSettings();
		layer.addOrUpdateLabelAttributeValues(label, Map.of("pop", 7.0));

		// as the edit and add dialogs put them, then applied
		table.reloadDataSettings();
		DataSettings renamed = new DataSettings(pop);
		renamed.name = "people";
		table.addOrUpdateDataSettings(renamed);
		DataSettings again = new DataSettings(pop);
		// Only this copy gets a fresh uuid; it stands for a new attribute under the old name,
		// while the renamed copy stands for the change to the existing one.
		again.uuid = UUID.randomUUID();
		table.addOrUpdateDataSettings(again);
		table.applyDataSettings();
		layer.addOrUpdateLabelAttributeValues(label, Map.of("people", 8.0));

		assertEquals(8.0, ((NumericLabelAttribute) layer.getAttributesManager().getAttributeByName("people")).getValue(label));
		// assertEquals on doubles counts NaN as equal to NaN, so this checks that the new "pop"
		// holds no value for the label.
		assertEquals(Double.NaN, ((NumericLabelAttribute) layer.getAttributesManager().getAttributeByName("pop")).getValue(label));
	}

	/**
	 * A symbol that scales with zoom and has a lower limit is hidden once the zoom draws it smaller
	 * than the limit: 10 screen pixels under a limit the symbol only reaches at zoom 1.
	 */
	@Test
	void aSymbolScaledBelowItsLowerLimitIsHidden(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		layer.addLabel(layer.createLabel(2000, 2000, "first"));
		ViaView view = s.model.getView();
		view.zoomTo(0f, 0f, 4000f, 4000f);
		// The symbol size in model units that draws as 10 screen pixels at this zoom, since the
		// size times the zoom level gives pixels.
		float size = 10 / view.getZoomLevel();
		// as the label setup's symbol panels set them
		LabelDisplaySettingsData data = layer.displaySettingsData;
		// Labels off, so only the symbol could colour the pixel checked below.
		data.showLabel = false;
		data.symbolSizeGroup.floatFixed = size;
		data.symbolScaleWithZoom = true;
		data.symbolScaleWithZoomUseLowerLimit = true;
		// The lower limit equals the unscaled size; drawn at 10 pixels the symbol lies below it
		// wherever the zoom level is under 1.
		data.symbolScaleWithZoomLowerLimit = size;
		try {
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
			assertNotEquals(0xff33bbff, ViaTestSteps.pixelAt(image, view, 2000, 2000));
		} finally {
			s.view.getPainter().dispose();
		}
	}

	/**
	 * A label placed left of its symbol starts its offset from the symbol as drawn: none of its
	 * text lies on a 40 pixel symbol.
	 */
	@Test
	void aLabelLeftOfItsSymbolLeavesTheSymbolFree(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		LabelLayer layer = (LabelLayer) ViaTestSteps.addLayer(s.model, "label", Collections.emptyMap());
		layer.addLabel(layer.createLabel(2000, 2000, "WWWWWW"));
		ViaView view = s.model.getView();
		view.zoomTo(0f, 0f, 4000f, 4000f);
		LabelDisplaySettingsData data = layer.displaySettingsData;
		data.symbolSizeGroup.floatFixed = 40;
		data.labelPositionGroup.optionFixed = LabelPositionOptions.wrap(LabelPosition.MIDDLE_LEFT);
		try {
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("view.png"));
			int cx = (int) Math.round(view.modelToScreenX(2000, 2000));
			int cy = (int) Math.round(view.modelToScreenY(2000, 2000));
			// Scans a 31 by 31 pixel square at the label's screen point, which lies inside the 40
			// pixel symbol drawn around it.
			for (int x = cx - 15; x <= cx + 15; x++) {
				for (int y = cy - 15; y <= cy + 15; y++) {
					int rgb = image.getRGB(x, y);
					int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
					// A pixel fails only where red exceeds both green and blue by 60 or more,
					// which the check reads as label text.
					assertTrue(r < g + 60 || r < b + 60, "label text on the symbol at " + (x - cx) + "," + (y - cy));
				}
			}
		} finally {
			s.view.getPainter().dispose();
		}
	}

	private static SetupDialog openSetup(LabelLayer layer) throws InterruptedException {
		// The gear is found by identity with the shared icon, then clicked later, because the
		// setup dialog it opens holds the event thread.
		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		return TestDialogs.showing(SetupDialog.class);
	}

	private static void addAttribute(SetupDialog dialog, String name, String type) throws Exception {
		TestDialogs.click(dialog, "Add new attribute\u2026");
		CreateOrEditAttributeDialog create = TestDialogs.showing(CreateOrEditAttributeDialog.class);
		// Name and type are set on the event thread; a type string matching no entry leaves the
		// combo box as it was.
		SwingUtilities.invokeAndWait(() -> {
			TestDialogs.find(create, JTextField.class, t -> true).setText(name);
			JComboBox<?> types = TestDialogs.find(create, JComboBox.class, c -> true);
			for (int i = 0; i < types.getItemCount(); i++) {
				if (type.equals(types.getItemAt(i).toString())) {
					types.setSelectedIndex(i);
				}
			}
		});
		TestDialogs.click(create, "OK");
		// The create dialog must be gone before the caller clicks in the setup dialog again.
		ViaTestSteps.await(() -> !create.isShowing());
	}

	/** Closes the dialogs a failure may have left open (they would block the tests after this one). */
	private static void close(ViaTestSetup s) throws Exception {
		// Disposing on the event thread, and only windows still showing, so a dialog a failed step
		// left open cannot block later tests.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
		});
		s.view.getPainter().dispose();
	}

	/** OK, and waits until the label setup has applied the settings on the event thread. */
	private static void ok(SetupDialog dialog) throws Exception {
		TestDialogs.click(dialog, "OK");
		ViaTestSteps.await(() -> !dialog.isShowing());
		// An empty task run with invokeAndWait returns only after the events queued before it, so
		// the apply posted by OK has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The showing question with a "Yes" button; another test's message may still be up. */
	private static JOptionPane showingOptionPane() {
		// Walks every window for a showing dialog whose option pane has a "Yes" button, so a
		// message of another kind is passed over.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane pane = TestDialogs.find((JDialog) w, JOptionPane.class,
						p -> TestDialogs.find(p, AbstractButton.class, b -> "Yes".equals(b.getText())) != null);
				if (pane != null) {
					return pane;
				}
			}
		}
		// No such pane yet: the caller's await polls again.
		return null;
	}
}
