package com.welrania.utils.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A dialog that the Escape key closes: it clicks the cancel button if one is set, else it
 * closes the dialog as its close box does. Enter clicks the OK button if one is set. The two
 * buttons call {@link #handleOk()} and {@link #handleCancel()}.
 * <p>
 * The constructors without an owner and with only a frame owner give a modal dialog, so that
 * setVisible(true) returns only after the dialog is hidden; those with a modal flag pass it on, and
 * the one with a frame and a title gives a modeless dialog.
 */
public class EscapeDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private AbstractButton cancelButton = null;

	public EscapeDialog() {
		// The cast picks the JDialog(Frame, boolean) constructor among the overloads.
		super((Frame) null, true);
		init();
	}

	public EscapeDialog(final Frame owner) {
		super(owner, true);
		init();
	}

	public EscapeDialog(final Dialog owner, final boolean modal) {
		super(owner, modal);
		init();
	}

	public EscapeDialog(final Frame owner, final String title) {
		super(owner, title);
		init();
	}

	public EscapeDialog(final Frame owner, final String title, final boolean modal) {
		super(owner, title, modal);
		init();
	}

	private void init() {
		JRootPane root = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		root.getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (EscapeDialog.this.cancelButton != null) {
					// A disabled cancel button makes Escape do nothing; the dialog is not closed
					// instead.
					if (EscapeDialog.this.cancelButton.isEnabled()) {
						EscapeDialog.this.cancelButton.doClick();
					}
				} else {
					// Goes through the window listeners and the default close operation, just as
					// the close box does.
					dispatchEvent(new WindowEvent(EscapeDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			}
		});
	}

	/** The button that Enter clicks; clicking it calls {@link #handleOk()}. */
	public void setOkButton(final JButton button) {
		// The root pane's default button is clicked by Enter.
		getRootPane().setDefaultButton(button);
		// Each call adds one more listener, so setting the same button twice calls handleOk twice
		// per click.
		button.addActionListener(e -> handleOk());
	}

	/** The button that Escape clicks; clicking it calls {@link #handleCancel()}. */
	public void setCancelButton(final AbstractButton button) {
		// Escape clicks only the last button set, but earlier buttons still call handleCancel.
		this.cancelButton = button;
		button.addActionListener(e -> handleCancel());
	}

	/** Called when the OK button is clicked. Subclasses apply their settings and close the dialog. */
	public void handleOk() {
	}

	/** Called when the cancel button is clicked. */
	public void handleCancel() {
	}
}
