/*
 * A setup variant panel with one "Absolute Size" check box. No listener is attached: callers store
 * the value with setAbsoluteSize and read the user's choice with isAbsoluteSize.
 */
package com.welrania.via.layers.network;

import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;

/**
 * Options panel for the nodes of the network layer.
 */
public class SetupNodeOptions extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private JCheckBox chckbxAbsoluteSize = new JCheckBox("Absolute Size");

	public SetupNodeOptions() {
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxAbsoluteSize)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxAbsoluteSize)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public String getTitle() {
		return "Options";
	}

	/**
	 * setSelected fires no action event, so filling in a stored value has no effect beyond the
	 * box.
	 */
	public void setAbsoluteSize(boolean absoluteSize) {
		chckbxAbsoluteSize.setSelected(absoluteSize);
	}

	/**
	 * Returns the box's current state, so it reflects the user's last click whether or not that
	 * was confirmed.
	 */
	public boolean isAbsoluteSize() {
		return chckbxAbsoluteSize.isSelected();
	}

}
