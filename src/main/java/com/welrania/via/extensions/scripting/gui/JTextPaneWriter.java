package com.welrania.via.extensions.scripting.gui;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Writes text at the end of a text pane, in the given style, and scrolls the pane to the end.
 * Scripts write from their own thread: the text goes into the document at once (documents lock
 * their writes), and the scrolling is done on the event thread.
 */
public class JTextPaneWriter extends Writer {

	private final JScrollPane scrollPane;
	private final JTextPane textPane;
	private final AttributeSet style;

	public JTextPaneWriter(JScrollPane scrollPane, JTextPane textPane) {
		this(scrollPane, textPane, null);
	}

	public JTextPaneWriter(JScrollPane scrollPane, JTextPane textPane, AttributeSet style) {
		this.scrollPane = scrollPane;
		this.textPane = textPane;
		this.style = style;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// A zero-length write inserts nothing and schedules no scroll.
		if (len == 0) {
			return;
		}
		final Document doc = textPane.getDocument();
		try {
			// style is null with the two-argument constructor, which inserts the text without
			// attributes.
			doc.insertString(doc.getLength(), new String(cbuf, off, len), style);
		} catch (BadLocationException e) {
			// A failed insert is reported as an IOException, the only checked exception a Writer
			// may throw.
			throw new IOException(e);
		}
		SwingUtilities.invokeLater(this::scrollToEnd);
	}

	private void scrollToEnd() {
		if (scrollPane != null) {
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			bar.setValue(bar.getMaximum());
		} else {
			// Without a scroll pane the pane scrolls to a rectangle at its current bottom edge.
			textPane.scrollRectToVisible(new Rectangle(0, textPane.getHeight(), 1, 1));
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
