package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.providers.OptionMappingProvider;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Editor for face options based on attributes.
 */
public class MultiAttributeOptionEditor<E> {

	/** Text describing the type of option (eg. "Face type" or "End type"). */
	private final String optionType;

	/** All attributes. */
	private AttributesManager<? extends Attribute> attributes;
	/** All options per attribute. */
	private OptionMappingProvider options;

	/** Container for the editor. */
	private final JPanel editorPanel;
	/** The combobox for choosing which attribute to build rules for. */
	private final AttributesComboBox<? extends Attribute> attributeChooser;
	/**
	 * Action listener for the combobox (handles attribute switching and updates the options mapping editor).
	 */
	private final ChangeAttributeAction changer;
	/** The card layout for swapping displayed options mapping editor. */
	private final CardLayout cards;

	/** Available options. */
	private final List<Option<E>> availableOptions;

	/**
	 * Attributes or options may be null; the editor is then built empty and no card is created
	 * until the combobox fires its action.
	 */
	public MultiAttributeOptionEditor(AttributesManager<? extends Attribute> attributes, OptionMappingProvider options,
			List<Option<E>> availableOptions, String optionType) {
		this.attributes = attributes;
		this.options = options;
		this.availableOptions = availableOptions;
		this.optionType = optionType;

		editorPanel = new JPanel();
		editorPanel.setOpaque(false);

		// create combobox for attribute
		attributeChooser = new AttributesComboBox<>(attributes, true, true);

		// set up editor panel with card layout
		cards = new CardLayout();
		editorPanel.setLayout(cards);

		// listener for attribute selection in combobox
		changer = new ChangeAttributeAction(attributeChooser, editorPanel);
		// Setting the action here means every selection change in the combobox rebuilds or
		// switches the visible card through adaptToSelection.
		attributeChooser.setAction(changer);

		// populate if mapping exists
		if (attributes != null && options != null) {
			populateComponents();
		}

	}

	/**
	 * Populates editor panel components based on attributes and options.
	 */
	private void populateComponents() {
		// Dropping every card and clearing the cache together keeps the two in step;
		// adaptToSelection then rebuilds only the card for the current selection.
		editorPanel.removeAll();
		changer.knownAttributes.clear();
		changer.adaptToSelection();
	}

	public JPanel getEditorPanel() {
		return editorPanel;
	}

	public JComponent getAttributeChooser() {
		return attributeChooser;
	}

	public Attribute getAttribute() {
		return (Attribute) attributeChooser.getSelectedItem();
	}

	public void setAttributeByName(String attributeName) {
		for (int i = 0; i < attributeChooser.getItemCount(); ++i) {
			Attribute attr = attributeChooser.getItemAt(i);
			// Only the first attribute with a matching name is selected; an unknown name leaves
			// the selection unchanged.
			if (attr.getName().equals(attributeName)) {
				attributeChooser.setSelectedIndex(i);
				break;
			}
		}
	}

	public OptionMapping getOptionMapping() {
		// Reads the editor cached for the selected attribute, so the result reflects unsaved table
		// edits. Throws if nothing is selected, and returns null when the card is a label for an
		// unsupported type.
		JComponent editor = changer.knownAttributes.get(getAttribute().getName());
		if (editor instanceof NumericOptionMappingEditor) {
			return ((NumericOptionMappingEditor) editor).getOptionMapping();
		} else if (editor instanceof DiscreteOptionMappingEditor) {
			return ((DiscreteOptionMappingEditor) editor).getOptionMapping();
		}
		return null;
	}

	/**
	 * Updates the value mapping editor when attribute selection changes.
	 */
	private class ChangeAttributeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		/** Combobox which states which attribute is selected. */
		private final AttributesComboBox source;
		/** Container for the option mapping editors (and other components). */
		private final JPanel editorPanel;
		/** Map for keeping track of which attributes already have been used in the editor. */
		final Map<String, JComponent> knownAttributes = new HashMap<>();

		ChangeAttributeAction(final AttributesComboBox source, final JPanel editorPanel) {
			super();
			this.source = source;
			this.editorPanel = editorPanel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			adaptToSelection();
		}

		/**
		 * Adapts editor to attribute selection (creates new editors as needed).
		 */
		private void adaptToSelection() {
			// get selected attribute
			Attribute att = (Attribute) source.getSelectedItem();
			// A null name skips editor creation, and cards.show with a null name below is expected
			// to leave the current card in place.
			String attrName = att == null ? null : att.getName();

			// check if editor is known
			if (attrName != null && !knownAttributes.containsKey(attrName)) {
				// no, create new editor (based on attribute type) for capturing rules for that
				// attribute
				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				// get existing option mapping unchanged
				OptionMapping mapping = options.getOptionMappingForAttribute(attrName);
				// A stored mapping is shown as it is; a default is only built when the provider
				// has none for this attribute.
				if (mapping == null) {
					// no mapping found, try to construct one from existing options
					Attribute attr = attributes.getAttributeByName(attrName);
					// default option is first in available options
					Option<E> option = availableOptions.isEmpty() ? null : availableOptions.get(0);
					if (attr instanceof NumericAttribute) {
						NumericOptionMapping<E> optionMapping = new NumericOptionMapping<>();
						// Numeric default: two breakpoints, 0.0 and 10.0, both mapped to the same
						// option, so the user starts from a range to split.
						optionMapping.addMapping(0.0, option);
						optionMapping.addMapping(10.0, option);
						mapping = optionMapping;
					} else if (attr instanceof DiscreteAttribute) {
						DiscreteOptionMapping<E> optionMapping = new DiscreteOptionMapping<>();
						// Discrete default: a single "*" entry mapped to the first option.
						optionMapping.addMapping("*", option);
						mapping = optionMapping;
					}
				}
				JComponent component = getEditorForMapping(mapping, attrName);
				if (component == null) {
					// Reached when the attribute is neither numeric nor discrete; if mapping is
					// still null here, getClass throws.
					component = new JLabel(attrName + " is of unsupported type " + mapping.getClass().getCanonicalName());
				}
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 1.0;
				c.weighty = 1.0;
				panel.add(component, c);
				component.setOpaque(false);
				panel.setOpaque(false);
				editorPanel.add(panel, attrName);
				// Caching by name means switching back to an attribute reuses its editor and keeps
				// any unsaved edits.
				knownAttributes.put(attrName, component);
			}

			// switch to correct editor
			cards.show(editorPanel, attrName);
		}

		private JComponent getEditorForMapping(OptionMapping options, String attrName) {
			JComponent component = null;
			if (options instanceof NumericOptionMapping) {
				component = new NumericOptionMappingEditor<E>(availableOptions, (NumericOptionMapping) options, optionType);
				// The cast assumes the attribute looked up by this name is numeric, matching the
				// mapping type; otherwise it throws ClassCastException.
				NumericValueEnumerator valueEnumerator = (NumericAttribute) attributes.getAttributeByName(attrName);
				if (valueEnumerator != null) {
					((NumericOptionMappingEditor) component).setValueEnumerator(valueEnumerator);
				}
			} else if (options instanceof DiscreteOptionMapping) {
				component = new DiscreteOptionMappingEditor<E>(availableOptions, (DiscreteOptionMapping) options, optionType);
				DiscreteValueEnumerator valueEnumerator = (DiscreteAttribute) attributes.getAttributeByName(attrName);
				if (valueEnumerator != null) {
					((DiscreteOptionMappingEditor) component).setValueEnumerator(valueEnumerator);
				}
			}
			if (component != null) {
				// 300x200 is the preferred size of each card, so the card panel sizes to fit it.
				component.setPreferredSize(new Dimension(300, 200));
				component.setBorder(new EmptyBorder(10, 10, 10, 10));
			}
			return component;
		}
	}

	public void dispose() {
		attributeChooser.dispose();
	}

}
