/*
 * Lets the user pick one attribute in an AttributesComboBox built over the given manager, and sets
 * or reads that choice by attribute name. An info line explains how the value is used, and a bold
 * note below it reports that the chooser started with no items. dispose releases the combo box
 * after the panel itself.
 */
package com.welrania.via.gui.setupdialog.panels.transparency;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

/**
 * Panel variant that takes the transparency (0 to 100 percent) straight from the value of a chosen
 * numeric attribute.
 */
public class AttributeTransparencyVariant extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private final AttributesComboBox<?> attributeChooser;

	public AttributeTransparencyVariant(AttributesManager<?> manager) {
		attributeChooser = new AttributesComboBox<>(manager, true, false);
		JLabel lblAttribute = new JLabel("Attribute");
		JXLabel lblInfo = new JXLabel("Use the attribute value directly as transparency (0 = opaque, 100 = invisible)");
		lblInfo.setLineWrap(true);
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));
		// Decided once from the item count at construction; the text is not updated if the
		// chooser's items change later.
		JXLabel lblWarning = new JXLabel(attributeChooser.getItemCount() == 0 ? "No numeric attributes available." : "");
		lblWarning.setLineWrap(true);
		lblWarning.setFont(UIManager.getFont("ToolTip.font").deriveFont(Font.BOLD));

		GroupLayout groupLayout = new GroupLayout(this);
		// The chooser has no minimum width and a preferred width of 382, and grows with the panel;
		// both labels span the full width and wrap their text.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblAttribute)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
				.addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
				.addComponent(lblWarning, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		// The trailing gap, zero or more, keeps the rows at the top when the panel is taller than
		// they need.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttribute)
						.addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblInfo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblWarning)
					.addContainerGap(0, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Attribute";
	}

	/**
	 * A null name, or one no attribute has, leaves the selection as it is.
	 */
	public void setAttributeName(String attributeName) {
		if (attributeName == null) {
			return;
		}
		// Names are compared with equals, so case matters; the first matching item is selected.
		for (int i = 0; i < attributeChooser.getItemCount(); ++i) {
			if (attributeChooser.getItemAt(i).getName().equals(attributeName)) {
				attributeChooser.setSelectedIndex(i);
				return;
			}
		}
	}

	/** Null when no attribute is selected. */
	public String getAttributeName() {
		// The cast expects every item to be an Attribute; getSelectedItem gives null when the
		// chooser is empty or nothing is selected, and the method then returns null.
		Attribute selected = (Attribute) attributeChooser.getSelectedItem();
		return selected == null ? null : selected.getName();
	}

	@Override
	public void dispose() {
		super.dispose();
		attributeChooser.dispose();
	}
}
