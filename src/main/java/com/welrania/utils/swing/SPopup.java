package com.welrania.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Shows a component in a popup below another component (its invoker); the popup closes when
 * the user clicks outside of it.
 */
public class SPopup {

	private final Component invoker;
	private final JPopupMenu popup;

	public SPopup(final Component invoker, final Component content) {
		this.invoker = invoker;
		this.popup = new JPopupMenu();
		this.popup.setLayout(new BorderLayout());
		// Adds 2 px of space inside the popup's own border.
		this.popup.setBorder(BorderFactory.createCompoundBorder(this.popup.getBorder(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.popup.add(content, BorderLayout.CENTER);
		this.popup.setFocusable(true);
	}

	/** Shows the popup just below its invoker and gives the content the focus. */
	public void showPopup() {
		this.popup.pack();
		this.popup.show(this.invoker, 0, this.invoker.getHeight());
		// Index 0 is the content, the only component added to the popup.
		Component content = this.popup.getComponent(0);
		// Requested later, once the popup is displayed. A component that is not shown yet cannot
		// take the focus.
		SwingUtilities.invokeLater(content::requestFocusInWindow);
	}

	public void hidePopup() {
		this.popup.setVisible(false);
	}

	public boolean isVisible() {
		return this.popup.isVisible();
	}
}
