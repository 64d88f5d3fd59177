package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaGenerationMethod;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

/**
 * A setup-dialog page that chooses how stops are grouped into stop areas: by name, by coordinate
 * within a tolerance, or by Id with its last dotted suffix removed. The three radio buttons share
 * one ButtonGroup, so at most one of them is selected. getStopAreaGenerationMethod and
 * getCoordinateTolerance read the choice, and setState writes it. The page starts with coordinate
 * selected and the tolerance taken from the display settings, and ElementUpdater enables the
 * tolerance controls only while coordinate is chosen.
 */
public class StopAreaPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private DecimalField tfTolerance;
	private final ButtonGroup buttonGroup = new ButtonGroup();

	private JRadioButton rdbtnSameName;
	private JRadioButton rdbtnSameCoordinate;
	private JRadioButton rdbtnSameId;
	private JLabel lblTolerance;
	private JXLabel lblThePartAfter;
	private JLabel lblDefineStopAreas;

	public StopAreaPanel(final AbstractDisplaySettingsData displaySettingsData) {

		lblDefineStopAreas = new JLabel("Define Stop Areas as:");

		rdbtnSameName = new JRadioButton("Stops with the same name");
		buttonGroup.add(rdbtnSameName);

		rdbtnSameCoordinate = new JRadioButton("Stops with the same coordinate");
		rdbtnSameCoordinate.setSelected(true);
		buttonGroup.add(rdbtnSameCoordinate);

		lblTolerance = new JLabel("Tolerance:");

		tfTolerance = new DecimalField(displaySettingsData.stopAreaCoordinateTolerance, 8);
		tfTolerance.setColumns(10);

		rdbtnSameId = new JRadioButton("Stops with the same Id if postfix is removed");
		buttonGroup.add(rdbtnSameId);

		lblThePartAfter = new JXLabel("The part after the last \".\" is removed from each Id. "
				+ "Stops with the same shortened Id are combined to a stop area. "
				+ "Example: 123, 123.1, and 123.45 would all be part of the same Stop Area.");
		lblThePartAfter.setLineWrap(true);
		lblThePartAfter.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout groupLayout = new GroupLayout(this);
		// Order inside this parallel group does not place rows. Here the tolerance row and the
		// explanation label are indented 29 pixels, so they sit under their radio buttons.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblDefineStopAreas)
						.addComponent(rdbtnSameName)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(29)
							.addComponent(lblTolerance)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(tfTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(rdbtnSameCoordinate)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(29)
							.addComponent(lblThePartAfter, GroupLayout.DEFAULT_SIZE, 409, Short.MAX_VALUE))
						.addComponent(rdbtnSameId))
					.addContainerGap())
		);
		// The vertical sequence sets the row order: name, coordinate, tolerance, Id, then the
		// explanation. The explanation stays at its preferred height, and the bottom gap of at
		// least 122 takes up any extra space.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblDefineStopAreas)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rdbtnSameName)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rdbtnSameCoordinate)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTolerance)
						.addComponent(tfTolerance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rdbtnSameId)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblThePartAfter, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(122, Short.MAX_VALUE))
		);
		setLayout(groupLayout);

		setupComponents();
	}

	public String getTitle() {
		return "Stop Areas";
	}

	/**
	 * Only one button can be selected, so the order of the checks does not change the result. null
	 * is returned only if the group's selection has been cleared, because the constructor selects
	 * coordinate.
	 */
	public StopAreaGenerationMethod getStopAreaGenerationMethod() {
		if (rdbtnSameCoordinate.isSelected())
			return StopAreaGenerationMethod.COORDINATE;
		else if (rdbtnSameId.isSelected())
			return StopAreaGenerationMethod.ID;
		else if (rdbtnSameName.isSelected())
			return StopAreaGenerationMethod.NAME;
		else
			return null;
	}

	public double getCoordinateTolerance() {
		// The tolerance is returned whatever method is selected, so callers should use it only for
		// COORDINATE.
		return tfTolerance.getValue();
	}

	public void setState(final StopAreaGenerationMethod method, final double tolerance) {
		// A null method makes this switch throw a NullPointerException before the tolerance is
		// set.
		switch (method) {
		case COORDINATE:
			rdbtnSameCoordinate.setSelected(true);
			break;
		case ID:
			rdbtnSameId.setSelected(true);
			break;
		case NAME:
			rdbtnSameName.setSelected(true);
			break;
		default:
			break;
		}
		// The tolerance is written into the field even when the chosen method does not use it.
		tfTolerance.setValue(tolerance);
	}

	private void setupComponents() {
		// One shared updater serves all three buttons, because whichever button is clicked, the
		// result depends only on whether coordinate is now selected.
		ElementUpdater updater = new ElementUpdater();
		rdbtnSameName.addActionListener(updater);
		rdbtnSameCoordinate.addActionListener(updater);
		rdbtnSameId.addActionListener(updater);
	}

	// the tolerance only applies when stops are grouped by coordinate
	private class ElementUpdater implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The label and the field are greyed out together, so the tolerance row looks inactive
			// for name and Id grouping.
			lblTolerance.setEnabled(rdbtnSameCoordinate.isSelected());
			tfTolerance.setEnabled(rdbtnSameCoordinate.isSelected());
		}
	}
}
