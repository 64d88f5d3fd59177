/*
 * Lays out four labeled ColorButtons as two columns, labels on the left and buttons on the right,
 * each button seeded with its own fixed color and all sharing the constructor's alpha flag. The
 * horizontal group aligns the two columns, while the vertical group pairs each label with its
 * button row by row.
 */
package com.welrania.via.gui.setupdialog.panels.color;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class FourColorsVariant extends VariantPanel {

	private static final long serialVersionUID = 1L;

	public FourColorsVariant(boolean supportAlpha) {
		JLabel lblColor1 = new JLabel("Color 1:");
		JLabel lblColor2 = new JLabel("Color 2:");
		JLabel lblColor3 = new JLabel("Color 3:");
		JLabel lblColor4 = new JLabel("Color 4:");
		ColorButton btnColor1 = new ColorButton("Color 1", 0xFFFF0000, supportAlpha);
		ColorButton btnColor2 = new ColorButton("Color 2", 0xFF00FF00, supportAlpha);
		ColorButton btnColor3 = new ColorButton("Color 3", 0xFF0000FF, supportAlpha);
		ColorButton btnColor4 = new ColorButton("Color 4", 0xFFFFFF00, supportAlpha);
		GroupLayout groupLayout = new GroupLayout(this);
		// Order inside a parallel group does not affect placement, so listing label 3 before label
		// 2 changes nothing; the label column is as wide as its widest label and each button is
		// fixed at 100 pixels.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblColor1)
						.addComponent(lblColor3)
						.addComponent(lblColor2)
						.addComponent(lblColor4))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(btnColor1, 100, 100, 100)
						.addComponent(btnColor2, 100, 100, 100)
						.addComponent(btnColor3, 100, 100, 100)
						.addComponent(btnColor4, 100, 100, 100))
					.addContainerGap())
		);
		// Each row centers its label against a 25-pixel button; the final container gap is at
		// least 177 pixels and can grow, so the four rows stay packed at the top.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblColor1)
						.addComponent(btnColor1, 25, 25, 25))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblColor2)
						.addComponent(btnColor2, 25, 25, 25))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblColor3)
						.addComponent(btnColor3, 25, 25, 25))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(lblColor4)
						.addComponent(btnColor4, 25, 25, 25))
					.addContainerGap(177, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "4-Color Theorem";
	}
}
