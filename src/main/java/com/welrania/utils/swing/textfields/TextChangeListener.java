package com.welrania.utils.swing.textfields;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Runs an action whenever the text of a text component changes.
 */
public class TextChangeListener implements DocumentListener {

	private final Runnable action;

	private TextChangeListener(final Runnable action) {
		this.action = action;
	}

	/**
	 * Runs the action after each change of the component's text.
	 */
	public static void listenOn(final JTextComponent component, final Runnable action) {
		// Bound to the component's current document; a document set later is not listened to.
		component.getDocument().addDocumentListener(new TextChangeListener(action));
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		// Once per document event: setText on a non-empty field usually gives a removal and an
		// insertion, so two runs.
		this.action.run();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		this.action.run();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		this.action.run();
	}
}
