/*
 * Builds a one-row settings strip for a flow chart and wires each control straight to either the
 * analysis or the chart. The analysis holds the three colours and the colour toggle, while the
 * chart holds totals, overlap, stop-id sub-labels and label rotation. The colour buttons start
 * from analysis.getColors(), and a change to any one of them writes all three back together.
 * Controls that alter the drawing call the inherited updateChart runnable after their chart
 * setter, so the setter must come first.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.scharts.matrixflow.MatrixLinearFlowChart;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Tab Settings for RouteFlowAnalysis
 *
 */
class RouteFlowAnalysisSettings extends TransitRouteAnalysisSettings {
	private static final long serialVersionUID = 1L;

	RouteFlowAnalysisSettings(RouteFlowAnalysis analysis, MatrixLinearFlowChart chart) {
		JCheckBox chckbxUseColors = new JCheckBox("Use Colors");
		chckbxUseColors.setSelected(true);
		
		// getColors must return at least three entries, read as 0 outflow, 1 middle and 2 inflow.
		// Each colour is turned into an int with color2int for its button and is turned back with
		// int2color when the buttons are read.
		Color[] colors = analysis.getColors();
        ColorButton btnColor1 = new ColorButton("outflow color", ColorUtils.color2int(colors[0]),true);
        ColorButton btnColor2 = new ColorButton("middle color", ColorUtils.color2int(colors[1]),true);
        ColorButton btnColor3 = new ColorButton("inflow color", ColorUtils.color2int(colors[2]),true);

		JCheckBox chckbxShowTotals = new JCheckBox("Show Totals");
		JCheckBox chckbxOverlapping = new JCheckBox("Overlapping");
		JCheckBox chckbxShowIds = new JCheckBox("Show Stop Ids", true);
		chckbxShowTotals.setOpaque(false);
		chckbxOverlapping.setOpaque(false);
		chckbxShowIds.setOpaque(false);
		JLabel lblLabelRotation = new JLabel("Label rotation:");
		JComboBox<String> rotationChooser = new JComboBox<>();
		rotationChooser.setModel(new DefaultComboBoxModel<>(
													new String[] {	"Horizontal",
																	"Diagonal Up",
																	"Vertical Up", 
																	"Diagonal Down",
																	"Vertical Down"}));

		GroupLayout groupLayout = new GroupLayout(this);
		// All nine components sit in one sequential row. The colour buttons may shrink to 48 px
		// wide but grow no wider than 60, and the rotation combo box stays at its preferred size.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxUseColors)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnColor1, 48,60,60)					
					.addPreferredGap(ComponentPlacement.RELATED)					
					.addComponent(btnColor2, 48,60,60)					
					.addPreferredGap(ComponentPlacement.RELATED)					
					.addComponent(btnColor3, 48,60,60)					
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxShowTotals)					
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxOverlapping)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblLabelRotation)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(rotationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxShowIds)
					.addContainerGap())
		);
		// Vertically the row is a single baseline-aligned group, with the colour buttons kept
		// between 16 and 22 px tall.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxUseColors)
						.addComponent(btnColor1, 16,22,22)					
						.addComponent(btnColor2, 16,22,22)					
						.addComponent(btnColor3, 16,22,22)					
						.addComponent(chckbxShowTotals)
						.addComponent(chckbxOverlapping)
						.addComponent(lblLabelRotation)
						.addComponent(rotationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chckbxShowIds))
					.addContainerGap())
		);
		setLayout(groupLayout);
		
		chckbxUseColors.addActionListener(e -> analysis.setUseColors(chckbxUseColors.isSelected()));
		chckbxShowTotals.addActionListener(e -> chart.setShowTotals(chckbxShowTotals.isSelected()));
		// Overlap and sub-label changes alter the drawing, so updateChart runs right after the
		// chart setter takes the new value.
		chckbxOverlapping.addActionListener(e -> {
			chart.setOverlapping(chckbxOverlapping.isSelected());
			updateChart.run();
		});
		chckbxShowIds.addActionListener(e -> {
			chart.setShowSublabels(chckbxShowIds.isSelected());
			updateChart.run();
		});
		
		// One listener serves all three buttons, so changing any single colour resends the full
		// triple to the analysis in outflow, middle, inflow order.
		ActionListener colorListener = e -> {
			analysis.setColors(ColorUtils.int2color(btnColor1.getColor()), 
							   ColorUtils.int2color(btnColor2.getColor()),
							   ColorUtils.int2color(btnColor3.getColor()));
			// Marks Use Colors as selected once a colour has been picked.
			chckbxUseColors.setSelected(true);
		};			
		btnColor1.addActionListener(colorListener);
		btnColor2.addActionListener(colorListener);
		btnColor3.addActionListener(colorListener);
		
		rotationChooser.addActionListener(e -> {
			// The index follows the list order, and negative angles tilt labels upward: Diagonal
			// Up (index 1) gives -45 and Vertical Down (index 4) gives 90. An index outside 0..4,
			// such as -1 with no selection, matches no case and keeps the previous rotation, and
			// updateChart still runs.
			switch (rotationChooser.getSelectedIndex()) {
				case 0:
					chart.setLabelRotation(0);
					break;
				case 1:
					chart.setLabelRotation(-45);
					break;
				case 2:
					chart.setLabelRotation(-90);
					break;
				case 3:
					chart.setLabelRotation(45);
					break;
				case 4:
					chart.setLabelRotation(90);
					break;
			}
			updateChart.run();
		});		
	}
}
