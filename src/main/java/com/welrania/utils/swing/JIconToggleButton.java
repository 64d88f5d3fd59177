package com.welrania.utils.swing;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button showing only an icon, without border or background of its own.
 */
public class JIconToggleButton extends JToggleButton {
	private static final long serialVersionUID = 1L;

	public JIconToggleButton(final Icon icon) {
		super(icon);
		JIconButton.showIconOnly(this);
	}

	/**
	 * @param icon shown while the button is not selected
	 * @param selectedIcon shown while the button is selected
	 */
	public JIconToggleButton(final Icon icon, final Icon selectedIcon) {
		this(icon);
		// Set after the one-icon constructor, so this button has the same icon-only look.
		setSelectedIcon(selectedIcon);
	}
}
