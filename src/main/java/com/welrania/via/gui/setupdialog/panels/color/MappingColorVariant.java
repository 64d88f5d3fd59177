/*
 * Wraps a MultiAttributeColorEditor, built from the attributes manager, color mapping provider,
 * alpha flag and gradients, and places that editor's own attribute chooser and editor panel under
 * an Attribute label. All state lives in the editor: setAttributeName, getAttributeName and
 * getColorMapping delegate to it, and dispose releases it after the superclass.
 */
package com.welrania.via.gui.setupdialog.panels.color;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.color.MultiAttributeColorEditor;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.utils.colors.ColorGradients;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class MappingColorVariant extends VariantPanel {

	// The color editor
	private final MultiAttributeColorEditor colorEditor;

	// The attribute chooser component
	private final JComponent attributeChooser;

	public MappingColorVariant(AttributesManager<?> attributes, ColorMappingProvider colors, boolean supportAlpha, ColorGradients colorGradients) {
		JLabel lblAttribute = new JLabel("Attribute");
		colorEditor = new MultiAttributeColorEditor(attributes,colors,supportAlpha,colorGradients);
		// Both components come from the editor rather than being built here, so this panel only
		// arranges them.
		attributeChooser = colorEditor.getAttributeChooser();
		JPanel panel = colorEditor.getEditorPanel();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblAttribute)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
				.addComponent(panel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		// The chooser keeps its preferred height on the label's baseline, and the editor panel
		// below starts at 261 pixels and takes any remaining height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttribute)
						.addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panel, GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Attribute Mapping";
	}

	public void setAttributeName(String attributeName) {
		// Null is ignored so the editor keeps its current attribute.
		if (attributeName==null)
			return;
		colorEditor.setAttributeByName(attributeName);
	}

	public String getAttributeName() {
		// Reads the name from the editor's current attribute rather than from the chooser
		// component.
		return colorEditor.getAttribute().getName();
	}

	public ColorMapping getColorMapping() {
		return colorEditor.getColorMapping();
	}

	@Override
	public void dispose() {
		super.dispose();
		colorEditor.dispose();
	}

}
