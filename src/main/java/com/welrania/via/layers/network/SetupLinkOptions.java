/*
 * Builds the options page of a network layer's setup dialog: checkboxes for showing direction and
 * for combining parallel links, with nested sub-options for collapsing nodes within a threshold
 * and for merging opposite directions. The constructor lays out the components, then wires
 * listeners so that each sub-option is enabled only when the choice above it is selected. Callers
 * read and write the settings through getter and setter pairs. The setters for the two gating
 * checkboxes re-run the enable logic, because setting a selection in code fires no action event.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

public class SetupLinkOptions extends VariantPanel {
	private JCheckBox chckbxShowDirection = new JCheckBox("Show Direction");
	private DecimalField threshold;
	private JCheckBox chckbxCombineParallelLinks = new JCheckBox("Combine parallel links");
	private JCheckBox chckbxFirstCollapseNodes;
	private JLabel lblThreshold;
	private JCheckBox chckbxAlsoCombineOpposite;
	public SetupLinkOptions() {

		/*
		 * Setup GUI.
		 */		
		JLabel lblCombinesTwoOr = new JLabel("Combines two or more links with the same From- and To-Node into one link");
		// Gives this explanatory text the look-and-feel's tooltip font instead of the normal label
		// font.
		lblCombinesTwoOr.setFont(UIManager.getFont("ToolTip.font"));

		chckbxFirstCollapseNodes = new JCheckBox("First collapse Nodes with same coordinates");
		
		chckbxAlsoCombineOpposite = new JCheckBox("Also combine opposite direction");
		
		lblThreshold = new JLabel("Threshold:");
		
		threshold = new DecimalField(0.0, 5);
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, the sub-options sit 29 pixels right of the combine checkbox and the
		// threshold row another 29 pixels further in, so the indentation shows which option each
		// one depends on.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxShowDirection)
						.addComponent(chckbxCombineParallelLinks)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(29)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(chckbxFirstCollapseNodes)
								.addComponent(lblCombinesTwoOr)
								.addGroup(groupLayout.createSequentialGroup()
									.addGap(29)
									.addComponent(lblThreshold)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(threshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addComponent(chckbxAlsoCombineOpposite))))
					.addContainerGap())
		);
		// Vertically everything stacks in one column, and the threshold label and field share a
		// baseline-aligned row between the collapse checkbox and the opposite-direction checkbox.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxShowDirection)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxCombineParallelLinks)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblCombinesTwoOr)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxFirstCollapseNodes)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblThreshold)
						.addComponent(threshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxAlsoCombineOpposite)
					.addContainerGap())
		);
		setLayout(groupLayout);
		
		/*
		 * Setup the components.
		 */
		setupComponents();
	}

	/**
	 * Listeners go only on the two checkboxes that gate other controls. The final call applies the
	 * starting state: with combine unchecked, the collapse, threshold and opposite-direction
	 * controls start disabled.
	 */
	private void setupComponents() {
		chckbxCombineParallelLinks.addActionListener(e->updateControlStates());
		chckbxFirstCollapseNodes.addActionListener(e->updateControlStates());
		updateControlStates();
	}
	
	/**
	 * Enabled state comes from the two selections. For example, combine on and collapse off
	 * enables the collapse and opposite-direction checkboxes but disables the threshold label and
	 * field. Disabling does not clear a selection, so isCollapseNodes or
	 * isCombineOppositeDirection can still return true while combining is off, and callers must
	 * check the parent option themselves.
	 */
	private void updateControlStates() {
		boolean combineLinks = chckbxCombineParallelLinks.isSelected();
		boolean collapseNodes = chckbxFirstCollapseNodes.isSelected();
		chckbxFirstCollapseNodes.setEnabled(combineLinks);
		lblThreshold.setEnabled(combineLinks && collapseNodes);
		threshold.setEnabled(combineLinks && collapseNodes);
		chckbxAlsoCombineOpposite.setEnabled(combineLinks);
	}
	
	public String getTitle() {
		return "Options";
	}

	public void setShowDirection(boolean selected) {
		chckbxShowDirection.setSelected(selected);
	}

	public boolean isShowDirection() {
		return chckbxShowDirection.isSelected();
	}

	/**
	 * The enable logic is called directly because setSelected does not notify the action listener
	 * registered in setupComponents.
	 */
	public void setCombineParallelLinks(boolean combine) {
		chckbxCombineParallelLinks.setSelected(combine);
		updateControlStates();
	}

	public boolean isCombineParallelLinks() {
		return chckbxCombineParallelLinks.isSelected();
	}

	public void setCombineOppositeDirection(boolean combineOpposite) {
		chckbxAlsoCombineOpposite.setSelected(combineOpposite);
	}

	public boolean isCombineOppositeDirection() {
		return chckbxAlsoCombineOpposite.isSelected();
	}

	/**
	 * Re-runs the enable logic for the same reason as setCombineParallelLinks, since this checkbox
	 * gates the threshold field.
	 */
	public void setCollapseNodes(boolean collapseNodes) {
		chckbxFirstCollapseNodes.setSelected(collapseNodes);
		updateControlStates();
	}

	public boolean isCollapseNodes() {
		return chckbxFirstCollapseNodes.isSelected();
	}

	public void setCollapseNodeThreshold(float collapseNodeThreshold) {
		threshold.setValue(collapseNodeThreshold);
		
	}

	/**
	 * The field's value is cast to float to match the type used by the setter.
	 */
	public float getCollapseNodeThreshold() {
		return (float)threshold.getValue();
	}

}
