package com.welrania.via.layers.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.editors.color.DiscreteColorMappingEditor;
import com.welrania.via.gui.setupdialog.editors.color.HistogramComponent;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingEditor;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingMenuItem;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingValuesDialog;
import com.welrania.via.gui.setupdialog.editors.transparency.NumericTransparencyMappingEditor;
import com.welrania.via.gui.setupdialog.editors.transparency.NumericTransparencyMappingValuesDialog;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network layer's setup dialog, opened with the gear of the layer's settings panel.
 */
class NetworkSetupDialogTest {

	/**
	 * Links between nodes less than the threshold apart are combined into one drawn link once the
	 * nodes are collapsed.
	 */
	@Test
	void collapsedNodesCombineTheLinksBetweenThem(@TempDir Path dir) throws Exception {
		// Nodes 1b and 2b lie half a metre from nodes 1 and 2, and link b runs the same way as a.
		NetworkLayerImpl layer = combineLinks(dir, "1b", "2b", false);
		// one link stands for both
		Id a = Id.create("a");
		Id b = Id.create("b");
		// Whichever of the two links is not ignored is the drawn one. It must stand for both.
		Id drawn = layer.collapseData.ignoreLink(a) ? b : a;
		assertEquals(Set.of(a, b), Set.copyOf(layer.collapseData.childLinks(drawn)));
	}

	/**
	 * With collapsed nodes, "Also combine opposite direction" combines a link with one that runs
	 * back between the collapsed nodes, also when the returning link's node ids sort the other way.
	 */
	@Test
	void collapsedNodesCombineOppositeLinks(@TempDir Path dir) throws Exception {
		// Node 3 lies by node 1 and node 0 by node 2, and link b runs back from 0 to 3.
		combineLinks(dir, "3", "0", true);
	}

	/**
	 * Link a runs 1 to 2, link b between the nodes half a metre from 1 and from 2, or back if
	 * opposite. The gear's setup dialog
	 * combines parallel links after collapsing nodes within 1 m (and opposite ones if asked); once
	 * the view has built the collapse data, one of the two links is drawn.
	 */
	private static NetworkLayerImpl combineLinks(Path dir, String nearOne, String nearTwo, boolean opposite) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		// When opposite, b runs from the node near 2 to the node near 1.
		String from = opposite ? nearTwo : nearOne;
		String to = opposite ? nearOne : nearTwo;
		// The near nodes are 0.5 apart from nodes 1 and 2, under the 1 set as the threshold below.
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
					<node id="%s" x="0" y="0.5"/>
					<node id="%s" x="1000" y="0.5"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
					<link id="b" from="%s" to="%s" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""".formatted(nearOne, nearTwo, from, to));

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// doClick toggles each box, so these options are turned on only if they start off.
			TestDialogs.find(dialog, JCheckBox.class, c -> "Combine parallel links".equals(c.getText())).doClick();
			TestDialogs.find(dialog, JCheckBox.class, c -> c.getText().startsWith("First collapse Nodes")).doClick();
			if (opposite) {
				TestDialogs.find(dialog, JCheckBox.class, c -> "Also combine opposite direction".equals(c.getText())).doClick();
			}
			// The first decimal field in the link options is the collapse distance, here 1.
			TestDialogs.find(TestDialogs.find(dialog, SetupLinkOptions.class, o -> true), DecimalField.class, f -> true).setText("1");
		});
		TestDialogs.click(dialog, "OK");
		ViaTestSteps.await(() -> !dialog.isShowing());

		// Polls until the collapse data exist and need no update for these settings.
		ViaTestSteps.await(() -> layer.collapseData != null && !layer.collapseData.needsUpdate(true, true, 1, opposite));
		// Exactly one of the two links is ignored.
		assertNotEquals(layer.collapseData.ignoreLink(Id.create("a")), layer.collapseData.ignoreLink(Id.create("b")));
		// The painter is disposed here, and callers still read the layer's collapse data
		// afterwards.
		s.view.getPainter().dispose();
		return layer;
	}

	/**
	 * A gradient chosen from the table's popup for three rows of a mapping that does not
	 * interpolate gives each row its own colour, and OK hands the mapping to the layer.
	 */
	@Test
	void gradientGivesEachClassItsOwnColour(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		NetworkLayerImpl layer = oneLink(s, dir);

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			VariantsPanel color = TestDialogs.find(dialog, VariantsPanel.class, p -> "Color".equals(p.getTitle()));
			mapBy(color, "Capacity");
			NumericColorMappingEditor editor = TestDialogs.find(color, NumericColorMappingEditor.class, NumericColorMappingEditor::isShowing);
			// All three classes start black, so different colours can only come from the gradient.
			// Without interpolation, each class is a colour of its own.
			NumericColorMapping classes = new NumericColorMapping();
			classes.setInterpolating(false);
			classes.addColor(0, 0xFF000000);
			classes.addColor(500, 0xFF000000);
			classes.addColor(1000, 0xFF000000);
			editor.setColorMapping(classes);
			JTable table = TestDialogs.find(editor, JTable.class, t -> true);
			// All rows are selected so the gradient item applies to each of the three.
			table.selectAll();
			TestDialogs.find(table.getComponentPopupMenu(), NumericColorMappingMenuItem.class, m -> true).doClick();
		});
		TestDialogs.click(dialog, "OK");
		ViaTestSteps.await(() -> !dialog.isShowing());

		// The mapping is stored under the attribute's name.
		NumericColorMapping applied = (NumericColorMapping) layer.displaySettingsData.linkColorGroup.colorMappings.get("Capacity");
		List<NumericColorMapping.Entry> entries = applied.getEntries();
		assertEquals(3, entries.size());
		assertNotEquals(entries.get(0).argb, entries.get(1).argb);
		assertNotEquals(entries.get(1).argb, entries.get(2).argb);
		assertNotEquals(entries.get(0).argb, entries.get(2).argb);
		s.view.getPainter().dispose();
	}

	/**
	 * "Paste color settings" from the gear menu of the links' colour mapping by "Link Id", before
	 * any colour settings were copied, keeps the editor's rules.
	 */
	@Test
	void pastingBeforeAnyCopyKeepsTheColourRules(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = oneLink(s, dir);

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		DiscreteColorMappingEditor[] editor = new DiscreteColorMappingEditor[1];
		SwingUtilities.invokeAndWait(() -> {
			VariantsPanel color = TestDialogs.find(dialog, VariantsPanel.class, p -> "Color".equals(p.getTitle()));
			mapBy(color, "Link Id");
			editor[0] = TestDialogs.find(color, DiscreteColorMappingEditor.class, DiscreteColorMappingEditor::isShowing);
			JPopupMenu menu = gearMenu(editor[0]);
			TestDialogs.find(menu, JMenuItem.class, m -> "Paste color settings".equals(m.getText())).doClick();
		});
		// The editor still has its single rule with value "*".
		assertEquals(1, editor[0].getColorMapping().size());
		assertEquals("*", editor[0].getColorMapping().getMappings().get(0).value);
		// Cancel leaves the layer's settings unchanged.
		TestDialogs.click(dialog, "Cancel");
		ViaTestSteps.await(() -> !dialog.isShowing());
		s.view.getPainter().dispose();
	}

	/**
	 * Link geometry from a file chosen under "Tab-separated text file" with its offered ending
	 * ".tab": the chosen columns give the link its inner points.
	 */
	@Test
	void tabFileGivesTheLinkItsGeometry(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = oneLink(s, dir);
		Path geometry = dir.resolve("geometry.tab");
		// A header row, then link a's shape as "x y" points separated by commas. The end points
		// match nodes 1 and 2.
		Files.writeString(geometry, "link\tshape\na\t0 0,500 300,1000 0\n");

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		// invokeLater, because the chooser blocks the thread that opens it.
		SwingUtilities.invokeLater(() -> TestDialogs.find(dialog, JButton.class, b -> "Select file\u2026".equals(b.getText())).doClick());
		JFileChooser chooser = null;
		// Polls for up to 1000 × 10 ms, about 10 s.
		for (int i = 0; i < 1000 && chooser == null; i++) {
			Thread.sleep(10);
			for (Window w : Window.getWindows()) {
				chooser = w instanceof JDialog && w.isShowing() ? TestDialogs.find((JDialog) w, JFileChooser.class, c -> true) : chooser;
			}
		}
		JFileChooser shown = chooser;
		SwingUtilities.invokeAndWait(() -> {
			shown.setSelectedFile(geometry.toFile());
			shown.approveSelection();
		});
		// the columns dialog proposes "link" as id and "shape" as geometry
		ImportLinkDetailsDialog columns = TestDialogs.showing(ImportLinkDetailsDialog.class);
		TestDialogs.click(columns, "Import");
		TestDialogs.click(dialog, "OK");
		ViaTestSteps.await(() -> !dialog.isShowing());

		LinkImpl a = (LinkImpl) layer.getNetwork().getLink(Id.create("a"));
		// Polls because the geometry reaches the link after OK.
		ViaTestSteps.await(() -> a.getLinkDetails().length > 0);
		// Only the inner point remains, and the end points 0 0 and 1000 0 are not kept.
		assertArrayEquals(new float[] { 500, 300 }, a.getLinkDetails());
		s.view.getPainter().dispose();
	}

	/**
	 * A geometry column whose numbers, x and y alike, are separated only by commas gives every
	 * point, not only the first.
	 */
	@Test
	void geometryWithOnlyCommasGivesEveryPoint() {
		// With commas everywhere, the numbers are read as pairs in order: (0, 0), (500, 300),
		// (1000, 0).
		assertArrayEquals(new float[] { 0, 0, 500, 300, 1000, 0 }, NetworkLayerImpl.parseLinkDetails("0,0,500,300,1000,0"));
	}

	/**
	 * "Quantiles" in the colour mapping's histogram dialog: the class bounds run from the smallest
	 * to the largest capacity, with no bound outside the data.
	 */
	@Test
	void quantileColourClassesEndAtTheLargestValue(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NumericColorMappingEditor editor = quantilesOfCapacity(s, dir, "Color", NumericColorMappingEditor.class, NumericColorMappingValuesDialog.class);
		List<NumericColorMapping.Entry> entries = editor.getColorMapping().getEntries();
		// With two quantile classes over capacities 100 to 400, the bounds start at 100 and end at
		// 400.
		assertEquals(100, entries.get(0).value);
		assertEquals(400, entries.get(entries.size() - 1).value);
		s.view.getPainter().dispose();
	}

	/** The same in the transparency mapping's histogram dialog. */
	@Test
	void quantileTransparencyClassesEndAtTheLargestValue(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NumericTransparencyMappingEditor editor = quantilesOfCapacity(s, dir, "Transparency", NumericTransparencyMappingEditor.class, NumericTransparencyMappingValuesDialog.class);
		List<NumericFloatMapping.Entry> entries = editor.getTransparencyMapping().getEntries();
		assertEquals(100, entries.get(0).key);
		assertEquals(400, entries.get(entries.size() - 1).key);
		s.view.getPainter().dispose();
	}

	/**
	 * Four links with capacities 100 to 400; in the links' panel with the title, "Attribute
	 * Mapping" by capacity, "Histogram…" from the editor's gear menu, two "Quantiles" classes,
	 * Create and OK. Returns the editor.
	 */
	private static <E extends Container> E quantilesOfCapacity(ViaTestSetup s, Path dir, String title, Class<E> editorType,
			Class<? extends JDialog> histogramType) throws Exception {
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="10" capacity="100" permlanes="1" modes="car"/>
					<link id="b" from="2" to="1" length="1000" freespeed="10" capacity="200" permlanes="1" modes="car"/>
					<link id="c" from="1" to="2" length="1000" freespeed="10" capacity="300" permlanes="1" modes="car"/>
					<link id="d" from="2" to="1" length="1000" freespeed="10" capacity="400" permlanes="1" modes="car"/>
				</links>
				""");

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		// The array holds the editor in [0] and its gear menu in [1], both found inside the
		// lambda.
		Container[] found = new Container[2];
		SwingUtilities.invokeAndWait(() -> {
			VariantsPanel panel = TestDialogs.find(dialog, VariantsPanel.class, p -> title.equals(p.getTitle()));
			((JTabbedPane) panel.getParent()).setSelectedComponent(panel);
			mapBy(panel, "Capacity");
			found[0] = TestDialogs.find(panel, editorType, Component::isShowing);
			found[1] = gearMenu(found[0]);
		});
		// invokeLater, so this thread is free while the histogram dialog is up.
		SwingUtilities.invokeLater(TestDialogs.find(found[1], JMenuItem.class, m -> "Histogram\u2026".equals(m.getText()))::doClick);
		JDialog histogram = TestDialogs.showing(histogramType);
		// Polls until the histogram has reached the largest capacity, 400.
		ViaTestSteps.await(() -> TestDialogs.find(histogram, HistogramComponent.class, h -> true).getHistogram().getMaximum() == 400);
		SwingUtilities.invokeAndWait(() -> {
			// The method combo is the one whose item 1 is "Quantiles". The spinner sets two
			// classes.
			TestDialogs.find(histogram, JComboBox.class, c -> "Quantiles".equals(c.getItemAt(1))).setSelectedIndex(1);
			TestDialogs.find(histogram, JSpinner.class, sp -> true).setValue(2);
		});
		TestDialogs.click(histogram, "Create");
		TestDialogs.click(histogram, "OK");
		ViaTestSteps.await(() -> !histogram.isShowing());
		// The setup dialog is cancelled, but the editor keeps the mapping that was created, and
		// that mapping is what gets returned.
		TestDialogs.click(dialog, "Cancel");
		ViaTestSteps.await(() -> !dialog.isShowing());
		return editorType.cast(found[0]);
	}

	/** Link a from node 1 to 2, 1000 m long with a capacity of 1000, in a network layer. */
	private static NetworkLayerImpl oneLink(ViaTestSetup s, Path dir) throws Exception {
		return DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="1000" y="0"/>
				</nodes>
				<links>
					<link id="a" from="1" to="2" length="1000" freespeed="10" capacity="1000" permlanes="1" modes="car"/>
				</links>
				""");
	}

	/** "Attribute Mapping" by the named attribute in the setup dialog's panel; on the event thread. */
	private static void mapBy(VariantsPanel panel, String attribute) {
		// The mode combo is the one that is not an AttributesComboBox.
		TestDialogs.find(panel, JComboBox.class, c -> !(c instanceof AttributesComboBox)).setSelectedItem("Attribute Mapping");
		AttributesComboBox<?> attributes = TestDialogs.find(panel, AttributesComboBox.class, c -> true);
		// Matched by attribute name. With no match, the selection stays as it was.
		for (int i = 0; i < attributes.getItemCount(); i++) {
			if (attribute.equals(((Attribute) attributes.getItemAt(i)).getName())) {
				attributes.setSelectedIndex(i);
			}
		}
	}

	/**
	 * The menu of the mapping editor's gear, opened with a click and hidden again; its items still
	 * act when clicked. On the event thread.
	 */
	private static JPopupMenu gearMenu(Container editor) {
		JButton settings = TestDialogs.find(editor, JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_POPUP_16);
		// A single click event at (1, 1) with no modifiers and not a popup trigger. It is sent to
		// the button's own listeners, which open the menu.
		settings.dispatchEvent(new MouseEvent(settings, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		JPopupMenu menu = null;
		for (Window w : Window.getWindows()) {
			// Keeps the first popup found in a showing window whose invoker is this button.
			menu = menu == null && w.isShowing() ? TestDialogs.find(w, JPopupMenu.class, m -> m.getInvoker() == settings) : menu;
		}
		menu.setVisible(false);
		return menu;
	}
}
