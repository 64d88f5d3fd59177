package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives the dialogs a job shows as a user would: the job is started on the event thread with
 * {@link SwingUtilities#invokeLater}, so that a modal dialog's {@code setVisible(true)} blocks
 * there while the test finds the dialog and clicks its buttons.
 */
public final class TestDialogs {

	private TestDialogs() {
	}

	/** Waits until a window of the type is showing, and returns it. */
	public static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		// 1000 tries 10 ms apart: the wait gives up after at least 10 s.
		for (int i = 0; i < 1000; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing windows count, so a dialog that was closed before is not found
				// again.
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName() + " is showing");
	}

	/** The first component of the type, in or below the container, that matches. */
	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> matches) {
		// Depth first: a component is tested before its children, and the first match in that
		// order wins.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && matches.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the button with the text on the event thread, without waiting for what the click
	 * starts (it may show another modal dialog).
	 */
	public static void click(Container container, String text) {
		// The button text must match exactly.
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		assertNotNull(button, "no button " + text);
		// invokeLater, not invokeAndWait: if the click opens a modal dialog, waiting for it would
		// block the test until that dialog closes.
		SwingUtilities.invokeLater(button::doClick);
	}
}
