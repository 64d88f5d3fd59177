/*
 * Options page of the setup dialog. Two radio buttons in one ButtonGroup choose whether color
 * applies to the fill or to the line. An embedded RotationSettingsPanel edits the RotationSettings
 * object passed in. Callers read the fill or line choice through useFill and useLine. apply only
 * forwards to the rotation panel, which writes the combo box choices into that shared settings
 * object.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationSettings;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;

public class DisplayOptions extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private final RotationSettingsPanel panel; 
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton rdbtnFill;
	private JRadioButton rdbtnLine;

	public DisplayOptions(RotationSettings rotationSettings) {
		JLabel lblApplyColorTo = new JLabel("Apply Color to");
		
    rdbtnFill = new JRadioButton("Fill");
		// Fill is the default. The ButtonGroup then keeps at most one of the two buttons selected.
		rdbtnFill.setSelected(true);
		buttonGroup.add(rdbtnFill);
		
		rdbtnLine = new JRadioButton("Line");
		buttonGroup.add(rdbtnLine);
		
		JLabel lblRotationSettings = new JLabel("Rotation settings");
		
		panel = new RotationSettingsPanel(rotationSettings);
    // Not opaque, so the embedded panel does not paint its own background over this page.
    panel.setOpaque(false);
    
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblApplyColorTo)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(rdbtnFill)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(rdbtnLine))
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, 387, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblRotationSettings))
					.addContainerGap(53, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblApplyColorTo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(rdbtnFill)
						.addComponent(rdbtnLine))
					.addGap(20)
					.addComponent(lblRotationSettings)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(67, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
		

	}
	
	@Override
	public String getTitle() {
		return "Options";
	}

	public boolean useFill() {
		return rdbtnFill.isSelected();
	}
	
	public boolean useLine() {
		return rdbtnLine.isSelected();
	}

	/**
	 * Selecting the other button is what moves the group's selection, so setUseFill(false) ends
	 * with Line selected.
	 */
	public void setUseFill(boolean useFill) {
		rdbtnFill.setSelected(useFill);
		rdbtnLine.setSelected(!useFill);
	}
	
	/**
	 * Mirror of setUseFill: setUseLine(false) ends with Fill selected.
	 */
	public void setUseLine(boolean useLine) {
		rdbtnLine.setSelected(useLine);
		rdbtnFill.setSelected(!useLine);
	}
	


	/**
	 * Only the rotation settings are written here. The fill or line choice is not stored by apply.
	 */
	void apply() {
		panel.apply();
	}
}
