package com.welrania.utils.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class AutoSuggestTest {

	/** An item added while the user types (the shown list still empty) leaves the typed text. */
	@Test
	void addingAMatchingItemKeepsTheTypedText() throws Exception {
		AutoSuggest box = new AutoSuggest();
		// the box refreshes its list later on the EDT: the second step runs after it
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) box.getEditor().getEditorComponent()).setText("12"));
		SwingUtilities.invokeAndWait(() -> box.addItem("Line 123"));
		assertEquals("12", box.getText());
	}
}
