/*
 * Shows a label and the attribute chooser of a MultiAttributeTransparencyEditor in one row, with
 * the editor's panel below it. The editor is created in the constructor and holds the chosen
 * attribute and its mapping. The attribute and mapping accessors read from it or pass calls to it.
 * Disposing the panel also disposes the editor, after the superclass.
 */
package com.welrania.via.gui.setupdialog.panels.transparency;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.transparency.MultiAttributeTransparencyEditor;
import com.welrania.via.gui.setupdialog.providers.FloatMappingProvider;
import com.welrania.via.mapping.floatnumber.FloatMapping;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Panel variant mapping the values of an attribute to transparencies, edited per attribute by a
 * {@link MultiAttributeTransparencyEditor}.
 */
public class MappingTransparencyVariant extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private final MultiAttributeTransparencyEditor transparencyEditor;

	public MappingTransparencyVariant(AttributesManager<?> attributes, FloatMappingProvider transparencies) {
		JLabel lblAttribute = new JLabel("Attribute");
		// The chooser and the editor panel both come from this editor, so it must be built before
		// they are fetched.
		transparencyEditor = new MultiAttributeTransparencyEditor(attributes, transparencies);
		final JComponent attributeChooser = transparencyEditor.getAttributeChooser();
		final JPanel panel = transparencyEditor.getEditorPanel();

		GroupLayout groupLayout = new GroupLayout(this);
		// The chooser has a minimum width of 0 so the row can shrink with the panel. The editor
		// panel spans the full width below and stretches with it.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblAttribute)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
				.addComponent(panel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		// The label and chooser line up on their baseline, and the chooser stays at its preferred
		// height. The editor panel takes all remaining height, preferring 261.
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

	/**
	 * A null name is ignored and the editor keeps its current attribute.
	 */
	public void setAttributeName(String attributeName) {
		if (attributeName == null) {
			return;
		}
		transparencyEditor.setAttributeByName(attributeName);
	}

	/** Null when the editor has no attribute. */
	public String getAttributeName() {
		return transparencyEditor.getAttribute() == null ? null : transparencyEditor.getAttribute().getName();
	}

	public FloatMapping getFloatMapping() {
		return transparencyEditor.getTransparencyMapping();
	}

	@Override
	public void dispose() {
		super.dispose();
		// This panel created the editor, so it disposes it as well.
		transparencyEditor.dispose();
	}
}
