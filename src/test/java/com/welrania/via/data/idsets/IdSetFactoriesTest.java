/*
 * Drives the id sets panel of the main window in a test window. Picking a factory in the panel's
 * combo box opens its dialog; the test fills the fields on the event thread, clicks the dialog's
 * button, and polls until the registry holds an IdSet with the chosen name. Other tests rename a
 * registered set through its Edit… dialog, reached through the popup of the panel's options
 * button, and check that OK in the sampling dialog without a sample size still lets Cancel close
 * it. Each test disposes the window in finally.
 */
package com.welrania.via.data.idsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idsets.agentregex.RegexIdSetEditor;
import com.welrania.via.gui.AgentGroupsControl;

import java.awt.Container;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Id sets made by the factories offered in the main window's id sets panel.
 */
class IdSetFactoriesTest {

	@Test
	void eachFactoryRegistersTheSetCreatedInItsDialog() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Two agents, so the filter below has one agent to leave out.
		s.scenario.agents().getOrCreate(Id.create("p1"));
		s.scenario.agents().getOrCreate(Id.create("q1"));
		ViaWindow window = TestWindow.open(s);
		try {
			// The factory chooser is the first combo box inside the panel.
			JComboBox<?> chooser = TestDialogs.find(TestDialogs.find(window, AgentGroupsControl.class, c -> true),
					JComboBox.class, c -> true);

			choose(chooser, "Editable Id Set");
			EditableIdSetEditor editable = TestDialogs.showing(EditableIdSetEditor.class);
			SwingUtilities.invokeAndWait(() -> {
				// The dialog's first text field holds the name and its text pane the ids, one per
				// line, giving the set {a, b}.
				TestDialogs.find(editable, JTextField.class, f -> true).setText("Typed");
				TestDialogs.find(editable, JTextPane.class, f -> true).setText("a\nb");
			});
			TestDialogs.click(editable, "Create Id Set");
			ViaTestSteps.await(() -> registered(s, "Typed") != null);
			assertEquals(Set.of("a", "b"), ids(registered(s, "Typed")));

			choose(chooser, "Filtered Agents Id Set");
			RegexIdSetEditor regex = TestDialogs.showing(RegexIdSetEditor.class);
			SwingUtilities.invokeAndWait(() -> {
				fieldBeside(regex, "Name:").setText("Filtered");
				// The filter has to keep p1 and leave q1 out, as the expected set shows.
				fieldBeside(regex, "Filter Expression:").setText("p*");
			});
			TestDialogs.click(regex, "Create Id Set");
			ViaTestSteps.await(() -> registered(s, "Filtered") != null);
			assertEquals(Set.of("p1"), ids(registered(s, "Filtered")));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** A title changed in the set's "Edit…" dialog is the name the panel shows. */
	@Test
	void titleEditedInTheEditDialogIsShownInThePanel() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			AgentGroupsControl control = TestDialogs.find(window, AgentGroupsControl.class, c -> true);
			// Registered on the event thread, so the panel shows the set before its button is
			// searched for.
			SwingUtilities.invokeAndWait(() -> s.model.registry().register(new EditableIdSet(Set.of(Id.create("a")), "Old")));
			// "Edit…" in the menu of the set's popup button
			JButton more = TestDialogs.find(control, JButton.class, b -> "Show more options".equals(b.getToolTipText()));
			JMenuItem edit = null;
			// Reflection reads the private popup field of the button's listener declared in
			// AgentGroupsControl. If no listener matches, edit stays null, and the method
			// reference below throws NullPointerException.
			for (MouseListener l : more.getMouseListeners()) {
				if (l.getClass().getEnclosingClass() == AgentGroupsControl.class) {
					Field popup = l.getClass().getDeclaredField("popup");
					popup.setAccessible(true);
					edit = TestDialogs.find((JPopupMenu) popup.get(l), JMenuItem.class, m -> "Edit\u2026".equals(m.getText()));
				}
			}
			// invokeLater, because the click's action lasts until its dialog closes, and the test
			// has to work in that dialog meanwhile.
			SwingUtilities.invokeLater(edit::doClick);
			EditableIdSetEditor editor = TestDialogs.showing(EditableIdSetEditor.class);
			SwingUtilities.invokeAndWait(() -> TestDialogs.find(editor, JTextField.class, f -> true).setText("New"));
			TestDialogs.click(editor, "Save");
			ViaTestSteps.await(() -> !editor.isShowing());
			SwingUtilities.invokeAndWait(() -> {}); // the menu action ends after its dialog
			assertEquals("New", registered(s, "New").getName());
			// The new name has to show as a label in the panel as well as in the registry.
			assertNotNull(TestDialogs.find(control, JLabel.class, l -> "New".equals(l.getText())), "panel shows the new name");
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** OK pressed before a sample size is typed leaves the sampling dialog open to Cancel. */
	@Test
	void samplingDialogClosesWithCancelAfterOkWithoutASampleSize() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			JComboBox<?> chooser = TestDialogs.find(TestDialogs.find(window, AgentGroupsControl.class, c -> true),
					JComboBox.class, c -> true);
			choose(chooser, "Sample from Population File");
			// The sampling dialog is found as an EscapeDialog and told apart by its title.
			EscapeDialog sampler = TestDialogs.showing(EscapeDialog.class);
			assertEquals("Build Sample of Population", sampler.getTitle());
			TestDialogs.click(sampler, "OK");
			// An empty task on the event thread lets the OK handling finish before Cancel is
			// clicked.
			SwingUtilities.invokeAndWait(() -> {});
			TestDialogs.click(sampler, "Cancel");
			ViaTestSteps.await(() -> !sampler.isShowing());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** Picks the factory in the panel's chooser, on the event thread, as a user does. */
	private static void choose(JComboBox<?> chooser, String factory) {
		// Items are compared by their string form; an unknown name raises AssertionError.
		for (int i = 0; i < chooser.getItemCount(); i++) {
			if (factory.equals(String.valueOf(chooser.getItemAt(i)))) {
				int index = i;
				// invokeLater, as selecting a factory opens its dialog and the caller waits for
				// that dialog itself.
				SwingUtilities.invokeLater(() -> chooser.setSelectedIndex(index));
				return;
			}
		}
		throw new AssertionError("no factory " + factory);
	}

	/** the text field in the row of the label */
	private static JTextField fieldBeside(Container dialog, String label) {
		JLabel l = TestDialogs.find(dialog, JLabel.class, x -> label.equals(x.getText()));
		// The field in the label's row is the one whose y lies less than one label height from the
		// label's.
		return TestDialogs.find(dialog, JTextField.class, f -> Math.abs(f.getY() - l.getY()) < l.getHeight());
	}

	private static IdSet registered(ViaTestSetup s, String name) {
		// Returns the first set with that name, or null, which the awaits poll on.
		return s.model.registry().findAll(IdSet.class).stream().filter(i -> name.equals(i.getName())).findFirst()
				.orElse(null);
	}

	private static Set<String> ids(IdSet set) {
		// Ids as strings, so they compare with Set.of of plain text.
		return set.getAllIds().stream().map(Object::toString).collect(Collectors.toSet());
	}
}
