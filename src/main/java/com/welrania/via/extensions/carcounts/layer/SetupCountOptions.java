/*
 * Setup-dialog variant panel titled "Options" with a single "Show Direction" check box; callers
 * set its state with setShowDirection and read the user's choice back with isShowDirection, and
 * the panel holds no other state.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;

/**
 * Options panel for the links of the car counts layer.
 */
class SetupCountOptions extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private final JCheckBox chckbxShowDirection = new JCheckBox("Show Direction");

	SetupCountOptions() {
		GroupLayout groupLayout = new GroupLayout(this);
		// The check box sits alone with container gaps on every side, in both directions.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxShowDirection)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxShowDirection)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/**
	 * Only sets the box; nothing here applies the choice to the layer.
	 */
	public void setShowDirection(boolean selected) {
		chckbxShowDirection.setSelected(selected);
	}

	public boolean isShowDirection() {
		return chckbxShowDirection.isSelected();
	}
}
