/*
 * Builds a one-row panel: a chooser over every Format constant and a decimal field for the scale
 * factor. setupComponents wires both to the NodeFlowTable given at construction. Both controls get
 * their starting values before any listener exists, so building the panel sends nothing to the
 * table. The table's format and factor must therefore match those starting values for the panel to
 * show them correctly.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.queries.network.nodeflow.NodeFlowTable.Format;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Table-only options: the layout of the table (a list of turns or a from/to matrix) and the scale
 * factor. Every edit is pushed straight to the table.
 */
class NodeFlowTableSettings extends JPanel {

	private static final long serialVersionUID = 1L;

	private final NodeFlowTable table;
	private final JComboBox<Format> formatChooser;
	private final DecimalField txtScalefactor;

	NodeFlowTableSettings(NodeFlowTable table) {
		this.table = table;
		setOpaque(false);

		JLabel lblFormat = new JLabel("Format:");
		// A JComboBox built from an array selects its first item, so the shown format is the first
		// Format constant.
		formatChooser = new JComboBox<>(Format.values());

		JLabel lblScaleFactor = new JLabel("Scale Factor:");
		// Starts at 1, the table's own start value.
		txtScalefactor = new DecimalField(1.0, 6);

		GroupLayout groupLayout = new GroupLayout(this);
		// The growing gap of preferred size 175 pushes the scale factor label and field to the
		// right edge as the panel widens.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblFormat)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(formatChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 175, Short.MAX_VALUE)
					.addComponent(lblScaleFactor)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtScalefactor, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		// Baseline alignment lines up the text of both labels with the chooser and the field.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFormat)
						.addComponent(formatChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblScaleFactor)
						.addComponent(txtScalefactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(groupLayout);

		// Runs last, after both fields are assigned.
		setupComponents();
	}

	private void setupComponents() {
		formatChooser.addActionListener(e -> table.setFormat((Format) formatChooser.getSelectedItem()));
		// Only the new value is forwarded; the old one is ignored.
		txtScalefactor.addValueChangedListener((oldValue, newValue) -> table.setScalingFactor(newValue));
	}
}
