/*
 * A setup variant panel whose only state is one check box deciding whether facilities are drawn
 * only while open. No listener is attached, so a click changes nothing by itself; the value takes
 * effect only when a caller reads it through isShowWhenOpen, and setShowWhenOpen puts a stored
 * value back into the box.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;

/**
 * Options panel for the facilities layer: whether a facility is only drawn while it is open.
 */
class SetupFacilityOptions extends VariantPanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox chckbxShowWhenOpen = new JCheckBox("Show facilities only when they are open");

	SetupFacilityOptions() {
		GroupLayout groupLayout = new GroupLayout(this);
		// The trailing container gap may grow up to Short.MAX_VALUE, so spare width and height
		// collect after the check box and it stays at the top left.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxShowWhenOpen)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxShowWhenOpen)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/**
	 * setSelected fires no action event, so loading a value here cannot trigger any behaviour.
	 */
	void setShowWhenOpen(boolean showWhenOpen) {
		chckbxShowWhenOpen.setSelected(showWhenOpen);
	}

	boolean isShowWhenOpen() {
		return chckbxShowWhenOpen.isSelected();
	}
}
