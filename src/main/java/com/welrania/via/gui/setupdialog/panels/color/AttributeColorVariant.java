/*
 * Lets the user pick one attribute from an AttributesComboBox built on the given manager, with a
 * note that the attribute value is read as an ARGB integer color. The constructor builds the
 * labels and chooser, lays them out, then calls setupComponents, which fills the bold warning
 * label only when the chooser has no items. Callers restore a choice by name through
 * setAttributeName and read it back with getAttributeName; dispose releases the chooser after the
 * superclass.
 */
package com.welrania.via.gui.setupdialog.panels.color;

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

public class AttributeColorVariant extends VariantPanel {

	// The chooser for the attribute
	private AttributesComboBox<Attribute> attributeChooser;

	// A message at the bottom signalling that no suitable attributes are available
	private JXLabel lblWarning;

	public AttributeColorVariant(AttributesManager<?> manager) {
		JLabel lblAttribute = new JLabel("Attribute");
		attributeChooser = new AttributesComboBox<>(manager,true,false);

		JXLabel lblInfo = new JXLabel("Interpret the attribute value as a color (ARGB, integer value)");
		lblInfo.setLineWrap(true);
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));

		// Starts with empty text, so it takes no visible space unless setupComponents writes the
		// warning; this is the only place in the class where its text is set afterwards.
		lblWarning = new JXLabel("");
		lblWarning.setLineWrap(true);
		lblWarning.setFont(UIManager.getFont("ToolTip.font").deriveFont(Font.BOLD));
		GroupLayout groupLayout = new GroupLayout(this);
		// The chooser can shrink to zero or grow to any width beside its label, while the info and
		// warning labels each span the full row below.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblAttribute)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
				.addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
				.addComponent(lblWarning, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		// Label and chooser share a baseline with the chooser fixed at its preferred height; the
		// trailing container gap absorbs extra height so the rows stay at the top.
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

		// Components
		setupComponents();
	}

	// Initialized/setups GUI components
	private void setupComponents() {
		if (attributeChooser.getItemCount()==0)
			lblWarning.setText("No numeric attributes available.");
	}

	@Override
	public String getTitle() {
		return "Attribute";
	}

	public void setAttributeName(String attributeName) {
		// A null name leaves the current selection unchanged.
		if (attributeName==null) return;
		// Linear search by exact, case-sensitive name; the first match wins, and an unknown name
		// leaves the selection as it was.
		for (int i=0, n=attributeChooser.getItemCount(); i < n; i++) {
			Attribute attribute = attributeChooser.getItemAt(i);
			if (attribute.getName().equals(attributeName)) {
				attributeChooser.setSelectedIndex(i);
				return;
			}
		}
	}

	public String getAttributeName() {
		// Returns null when nothing is selected, for example when the chooser is empty.
		return attributeChooser.getSelectedItem()==null ? null
				: ((Attribute)attributeChooser.getSelectedItem()).getName();
	}

	@Override
	public void dispose() {
		super.dispose();
		attributeChooser.dispose();
	}
}
