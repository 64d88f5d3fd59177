/*
 * Shows a single ColorButton, created with the given name, initial color and alpha flag, as the
 * whole panel; setColor and getColor pass straight through to the button, which holds the panel's
 * only color state.
 */
package com.welrania.via.gui.setupdialog.panels.color;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;

public class FixedColorVariant extends VariantPanel {

	private static final long serialVersionUID = 1L;

	private final ColorButton btnColor;

	public FixedColorVariant(String name, int color, boolean supportAlpha) {
		btnColor = new ColorButton(name, color, supportAlpha);
		GroupLayout groupLayout = new GroupLayout(this);
		// The button is pinned to 100 by 25 pixels in the top-left corner, and the container gaps
		// take up any extra space.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(btnColor, 100, 100, 100)
					.addContainerGap(0, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(btnColor, 25, 25, 25)
					.addContainerGap(0, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Single Color";
	}

	public void setColor(int color) {
		btnColor.setColor(color);
	}

	public int getColor() {
		return btnColor.getColor();
	}
}
