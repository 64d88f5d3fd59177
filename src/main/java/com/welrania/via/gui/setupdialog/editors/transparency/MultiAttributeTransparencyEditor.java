/*
 * Keeps one transparency editor per attribute and shows the one for the attribute selected in a
 * combo box, with a CardLayout whose cards are keyed by attribute name. ChangeAttributeAction,
 * installed as the combo box's action, builds an editor the first time a name is selected. It asks
 * the FloatMappingProvider for that attribute's mapping, or builds a default for numeric and
 * discrete attributes, and caches the editor in knownAttributes. getTransparencyMapping reads from
 * the cached editor of the current attribute. Because editors are built once per name, reselecting
 * an attribute shows the same editor with its earlier edits.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.providers.FloatMappingProvider;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MultiAttributeTransparencyEditor {
	private AttributesManager<? extends Attribute> attributes;
	private FloatMappingProvider transparencies;

	private final JPanel editorPanel;
	private final AttributesComboBox<? extends Attribute> attributeChooser;
	private final ChangeAttributeAction changer;
	private final CardLayout cards;

	public MultiAttributeTransparencyEditor(AttributesManager<? extends Attribute> attributes,
		FloatMappingProvider colors) {
		this.attributes = attributes;
		this.transparencies = colors;
		this.editorPanel = new JPanel();
		this.editorPanel.setOpaque(false);
		this.attributeChooser = new AttributesComboBox<>(attributes, true, true);
		this.cards = new CardLayout();
		this.editorPanel.setLayout(this.cards);

		this.changer = new ChangeAttributeAction(this.attributeChooser, this.editorPanel);
		// With the action installed, every selection change in the combo box runs
		// adaptToSelection.
		this.attributeChooser.setAction(this.changer);

		// When attributes is null, no card is built and the editor panel stays empty.
		if (attributes != null)
			populateComponents();
	}

	/**
	 * Clears the cards and the name cache together so they stay in step, then builds and shows the
	 * card for the current selection.
	 */
	private void populateComponents() {
		this.editorPanel.removeAll();
		this.changer.knownAttributes.clear();
		this.changer.adaptToSelection();
	}

	public JPanel getEditorPanel() {
		return this.editorPanel;
	}

	public JComponent getAttributeChooser() {
		return this.attributeChooser;
	}

	public Attribute getAttribute() {
		return (Attribute) this.attributeChooser.getSelectedItem();
	}

	/**
	 * Selects the first item whose name equals the argument; setSelectedIndex fires the combo box
	 * action, so the shown card switches as well. An unknown name changes nothing.
	 */
	public void setAttributeByName(String attributeName) {
		for (int i = 0; i < this.attributeChooser.getItemCount(); i++) {
			Attribute attr = this.attributeChooser.getItemAt(i);
			if (attr.getName().equals(attributeName)) {
				this.attributeChooser.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Returns null when the cached component is the unsupported-type label rather than one of the
	 * two editor types.
	 */
	public FloatMapping getTransparencyMapping() {
		JComponent editor = changer.knownAttributes.get(getAttribute().getName());
		if (editor instanceof NumericTransparencyMappingEditor)
			return ((NumericTransparencyMappingEditor) editor).getTransparencyMapping();
		if (editor instanceof DiscreteTransparencyMappingEditor)
			return ((DiscreteTransparencyMappingEditor) editor).getTransparencyMapping();
		return null;
	}

	private class ChangeAttributeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private final AttributesComboBox source;
		private final JPanel editorPanel;
		/**
		 * Maps each attribute name to the component inside its card, which is an editor or the
		 * fallback label; a name present here already has a card.
		 */
		final Map<String, JComponent> knownAttributes = new HashMap<String, JComponent>();

		ChangeAttributeAction(final AttributesComboBox source, final JPanel editorPanel) {
			this.source = source;
			this.editorPanel = editorPanel;
		}

		public void actionPerformed(ActionEvent e) {
			adaptToSelection();
		}

		/**
		 * A null selection creates nothing; a name seen before skips creation and only has its
		 * card shown.
		 */
		private void adaptToSelection() {
			Attribute attribute = (Attribute) this.source.getSelectedItem();
			String attrName = attribute == null ? null : attribute.getName();
			if (attrName != null && !knownAttributes.containsKey(attrName)) {
				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				// Declared as Object so it can hold either the provider's result or one of the
				// default mappings.
				Object transparencies = MultiAttributeTransparencyEditor.this.transparencies
					.getFloatMappingForAttribute(attrName);

				// no mapping defined for the attribute yet: create a default one
				if (transparencies == null) {
					Attribute attr = MultiAttributeTransparencyEditor.this.attributes.getAttributeByName(attrName);
					if (attr instanceof NumericAttribute) {
						NumericFloatMapping floatMapping = new NumericFloatMapping();
						// The default numeric mapping sends 0 to 0.0 and 10 to 0.5.
						floatMapping.addMapping(0, 0.0f);
						floatMapping.addMapping(10, 0.5f);
						transparencies = floatMapping;
					} else if (attr instanceof DiscreteAttribute) {
						DiscreteFloatMapping floatMapping = new DiscreteFloatMapping();
						// The default discrete mapping has a single catch-all "*" rule with
						// transparency 0.0.
						floatMapping.addMapping("*", 0.0f);
						transparencies = floatMapping;
					}
				}

				JComponent component = getEditorForTransparencies(transparencies, attrName);
				// A mapping of any other type gets a label naming its class instead of an editor.
				if (component == null)
					component = new JLabel(attrName + " is of unsupported type "
						+ transparencies.getClass().getCanonicalName());

				// Fill BOTH with weights of 1 lets the single component take the whole card.
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0d;
				c.weighty = 1.0d;
				panel.add(component, c);
				component.setOpaque(false);
				panel.setOpaque(false);

				// The card name is the attribute name, the same key used for the map and for
				// cards.show below.
				this.editorPanel.add(panel, attrName);
				knownAttributes.put(attrName, component);
			}

			MultiAttributeTransparencyEditor.this.cards.show(editorPanel, attrName);
		}

		/**
		 * Picks the editor class from the mapping's runtime type and passes it the attribute,
		 * found by name, as its value enumerator. Returns null for any other type.
		 */
		private JComponent getEditorForTransparencies(Object transparencies, String attrName) {
			JComponent component = null;
			if (transparencies instanceof NumericFloatMapping) {
				component = new NumericTransparencyMappingEditor((NumericFloatMapping) transparencies);
				NumericValueEnumerator valueEnumerator = (NumericAttribute) MultiAttributeTransparencyEditor.this.attributes
					.getAttributeByName(attrName);
				if (valueEnumerator != null)
					((NumericTransparencyMappingEditor) component).setValueIterator(valueEnumerator);
			} else if (transparencies instanceof DiscreteFloatMapping) {
				component = new DiscreteTransparencyMappingEditor((DiscreteFloatMapping) transparencies);
				DiscreteValueEnumerator valueEnumerator = (DiscreteValueEnumerator) MultiAttributeTransparencyEditor.this.attributes
					.getAttributeByName(attrName);
				if (valueEnumerator != null)
					((DiscreteTransparencyMappingEditor) component).setValueIterator(valueEnumerator);
			}
			if (component != null) {
				// Each editor prefers 300 by 200 pixels and gets a 10-pixel empty border on every
				// side.
				component.setPreferredSize(new Dimension(300, 200));
				component.setBorder(new EmptyBorder(10, 10, 10, 10));
			}
			return component;
		}
	}

	public void dispose() {
		this.attributeChooser.dispose();
	}
}
