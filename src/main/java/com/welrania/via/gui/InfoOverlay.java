/*
 * Shows a modal-less dialog owned by the given window with the message in a padded label; the
 * close button does nothing, so only hide() removes it. show() centres the packed dialog over the
 * owner when there is one, and hide() hides and disposes it.
 */
package com.welrania.via.gui;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class InfoOverlay {

	private final Window owner;
	private final JDialog dialog;

	public InfoOverlay(Window owner, String infoMessage) {
		this.owner = owner;
		dialog = new JDialog(owner);

		JLabel infotext = new JLabel(infoMessage);
		infotext.setBorder(new EmptyBorder(30, 50, 30, 50));

		dialog.add(infotext);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setResizable(false);
	}

	public void show() {
		if (owner != null) {
			Rectangle parentBounds = owner.getBounds();
			Rectangle bounds = dialog.getBounds();
			// Centres on the owner. For example, an owner at x=100 and 800 wide with a dialog 200
			// wide gives x = 100 + (800-200)/2 = 400.
			dialog.setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
					parentBounds.y + (parentBounds.height - bounds.height) / 2);
		}
		dialog.setVisible(true);
	}

	public void hide() {
		dialog.setVisible(false);
		dialog.dispose();
	}
}
