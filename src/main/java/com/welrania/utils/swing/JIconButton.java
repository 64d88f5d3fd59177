package com.welrania.utils.swing;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing only an icon, without border or background of its own.
 */
public class JIconButton extends JButton {
	private static final long serialVersionUID = 1L;

	public JIconButton(final Icon icon) {
		super(icon);
		showIconOnly(this);
	}

	/** Takes away the button's border, background and focus mark. */
	static void showIconOnly(final AbstractButton button) {
		// With no border and zero margin, the button is only as big as its icon.
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		// Not opaque, so the parent's background shows around the icon.
		button.setOpaque(false);
	}
}
