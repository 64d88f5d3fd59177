package com.welrania.utils.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, partial state (drawn as a dash), e.g. for a node whose children are
 * partly checked. A click turns a partial or unchecked box checked, and a checked one
 * unchecked.
 */
public class TristateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public enum State {
		CHECKED, PARTIAL, UNCHECKED
	}

	private State state = State.UNCHECKED;

	public TristateCheckBox(final String text) {
		super(text);
		// Wraps the look and feel's check box icon, adding only the dash on top.
		setIcon(new PartialIcon(UIManager.getIcon("CheckBox.icon")));
		// the click has already toggled the selection: derive the state from it
		super.addActionListener((ActionEvent e) -> setState(isSelected() ? State.CHECKED : State.UNCHECKED));
	}

	public State getState() {
		return this.state;
	}

	public void setState(final State state) {
		this.state = state;
		// Only CHECKED selects the box; PARTIAL is unselected underneath.
		setSelected(state == State.CHECKED);
		// Needed because setSelected changes nothing between PARTIAL and UNCHECKED, so nothing
		// else repaints the dash.
		repaint();
	}

	private class PartialIcon implements Icon {
		private final Icon icon;

		PartialIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			this.icon.paintIcon(c, g, x, y);
			if (TristateCheckBox.this.state == State.PARTIAL) {
				Graphics2D g2 = (Graphics2D) g.create();
				SwingUtils.enableAntiAliasing(g2);
				g2.setColor(c.isEnabled() ? c.getForeground() : UIManager.getColor("CheckBox.disabledText"));
				int w = getIconWidth();
				int h = getIconHeight();
				// A 2 px dash, centred, inset a quarter of the width on each side: a 13 px icon
				// gets a dash at x + 3, 7 px wide.
				g2.fillRect(x + w / 4, y + h / 2 - 1, w - 2 * (w / 4), 2);
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return this.icon.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return this.icon.getIconHeight();
		}
	}
}
