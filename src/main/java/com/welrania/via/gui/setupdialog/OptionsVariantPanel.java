/*
 * Places a settings panel passed in by the caller under a label, and leaves writing its edits back
 * to a Runnable given at construction, which apply runs.
 */
package com.welrania.via.gui.setupdialog;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * The "Options" variant of a setup dialog: one titled settings panel whose edits are written back
 * by {@link #apply()}.
 */
public class OptionsVariantPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private final Runnable apply;

	protected OptionsVariantPanel(String label, JComponent panel, Runnable apply) {
		this.apply = apply;
		JLabel lblSettings = new JLabel(label);
		// Made transparent so that this variant's background shows through.
		panel.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		// Holds the settings panel at a fixed width of 387 pixels; the gap after it, at least 53,
		// takes up any extra width.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, 387, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSettings))
					.addContainerGap(53, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblSettings)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(67, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/** Writes the edited settings back. */
	public void apply() {
		// Each call runs the Runnable again; the panel keeps no record of whether the edits were
		// already applied.
		apply.run();
	}
}
