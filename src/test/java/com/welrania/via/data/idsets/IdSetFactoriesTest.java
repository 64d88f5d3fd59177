package com.welrania.via.data.idsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idsets.agentregex.RegexIdSetEditor;
import com.welrania.via.gui.AgentGroupsControl;

import java.awt.Container;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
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
		s.scenario.agents().getOrCreate(Id.create("p1"));
		s.scenario.agents().getOrCreate(Id.create("q1"));
		ViaWindow window = TestWindow.open(s);
		try {
			JComboBox<?> chooser = TestDialogs.find(TestDialogs.find(window, AgentGroupsControl.class, c -> true),
					JComboBox.class, c -> true);

			choose(chooser, "Editable Id Set");
			EditableIdSetEditor editable = TestDialogs.showing(EditableIdSetEditor.class);
			SwingUtilities.invokeAndWait(() -> {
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
				fieldBeside(regex, "Filter Expression:").setText("p*");
			});
			TestDialogs.click(regex, "Create Id Set");
			ViaTestSteps.await(() -> registered(s, "Filtered") != null);
			assertEquals(Set.of("p1"), ids(registered(s, "Filtered")));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** Picks the factory in the panel's chooser, on the event thread, as a user does. */
	private static void choose(JComboBox<?> chooser, String factory) {
		for (int i = 0; i < chooser.getItemCount(); i++) {
			if (factory.equals(String.valueOf(chooser.getItemAt(i)))) {
				int index = i;
				SwingUtilities.invokeLater(() -> chooser.setSelectedIndex(index));
				return;
			}
		}
		throw new AssertionError("no factory " + factory);
	}

	/** the text field in the row of the label */
	private static JTextField fieldBeside(Container dialog, String label) {
		JLabel l = TestDialogs.find(dialog, JLabel.class, x -> label.equals(x.getText()));
		return TestDialogs.find(dialog, JTextField.class, f -> Math.abs(f.getY() - l.getY()) < l.getHeight());
	}

	private static IdSet registered(ViaTestSetup s, String name) {
		return s.model.registry().findAll(IdSet.class).stream().filter(i -> name.equals(i.getName())).findFirst()
				.orElse(null);
	}

	private static Set<String> ids(IdSet set) {
		return set.getAllIds().stream().map(Object::toString).collect(Collectors.toSet());
	}
}
