/*
 * A settings panel for a web map layer's attribution: a checkbox to show or hide it, and two color
 * buttons for its text and background, all filled from the layer's current values. Nothing here
 * writes back to the layer, so callers read the user's choices through the three getters once
 * editing is done.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public class AttributionPanel extends VariantPanel {

	private final JCheckBox showAttribution;
	private final ColorButton btnFgAttribution;
	private final ColorButton btnBgAttribution;

	@Override
	public String getTitle() {
		return "Attribution";
	}

	/**
	 * The layer is read only here, so later changes to the layer are not reflected in these
	 * controls.
	 */
	public AttributionPanel(WebMapLayer layer) {
		showAttribution = new JCheckBox("Show Attribution", layer.isShowAttribution());

		btnFgAttribution = new ColorButton("Text", layer.getAttributionFgColor(), true);
		btnBgAttribution = new ColorButton("Background", layer.getAttributionBgColor(), true);

		JLabel lblTextColor = new JLabel("Text:");
		JLabel lblBackgroundColor = new JLabel("Background:");

		GroupLayout groupLayout = new GroupLayout(this);
		// All five controls sit in one row. Unrelated gaps separate the checkbox and each
		// label/button pair, and both color buttons are fixed at 100 pixels wide.
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
				.createParallelGroup().addGroup(groupLayout.createSequentialGroup().addComponent(showAttribution)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(lblTextColor)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnFgAttribution, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(lblBackgroundColor)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnBgAttribution, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap());
		// The row is center-aligned so the checkbox, labels and buttons line up despite their
		// different heights, and each button keeps its preferred height.
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(showAttribution)
						.addComponent(lblTextColor)
						.addComponent(btnFgAttribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblBackgroundColor)
						.addComponent(btnBgAttribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap());
		setLayout(groupLayout);
	}

	/**
	 * Reads the live checkbox state, not the layer's value.
	 */
	public boolean isShowAttribution() {
		return showAttribution.isSelected();
	}

	/**
	 * Both color getters return the button's current color as an int, taken when called rather
	 * than cached.
	 */
	public int getForegroundColor() {
		return btnFgAttribution.getColor();
	}

	public int getBackgroundColor() {
		return btnBgAttribution.getColor();
	}
}
