/*
 * Lets the user pick one attribute and shows a boolean-mapping editor for it, then reads back the
 * chosen attribute and the edited mapping. The outer class only lays out the inner editor's card
 * panel. The inner editor owns a combo box of attributes and a CardLayout panel with one card per
 * attribute name. A selection in the combo box fires ChangeAttributeAction, which builds that
 * name's card on first use, caches its editor in knownAttributes and flips the CardLayout to it;
 * getBooleanMapping reads from the cached editor for the current selection.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.layers.facilities.attributes.FacilityIdAttribute;
import com.welrania.via.layers.facilities.booleanmapping.BooleanMapping;
import com.welrania.via.layers.facilities.booleanmapping.BooleanMappingEditor;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ShowActivityOptionsPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final MultiAttributeBooleanEditor numberEditor;

	public ShowActivityOptionsPanel(String title, AttributesManager<?> attributes,
			BooleanMapping values) {
		this.title = title;
		this.numberEditor = new MultiAttributeBooleanEditor(attributes, values);
		
		JPanel panel = numberEditor.getEditorPanel();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// -1 is GroupLayout.DEFAULT_SIZE for the minimum; the card panel prefers 450 by 261 (see
		// the vertical group) and may stretch up to Short.MAX_VALUE.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(panel, -1, 450, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(panel, -1, 261, Short.MAX_VALUE)));
		setLayout(groupLayout);
	}

	public String getTitle() {
		return title;
	}
	
	public void setAttributeName(String attributeName) {
		if (attributeName != null)
			this.numberEditor.setAttribute(attributeName);
	}
	
	public String getAttributeName() {
		return this.numberEditor.getAttribute();
	}
	
	public BooleanMapping getBooleanMapping() {
		return this.numberEditor.getBooleanMapping();
	}
	
	private static class MultiAttributeBooleanEditor {
		private AttributesManager<?> attributes;
		private BooleanMapping booleans;
		private final JPanel editorPanel;
		private final AttributesComboBox<?> attributeChooser;
		private final ChangeAttributeAction changer;
		
		private final CardLayout cards;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public MultiAttributeBooleanEditor(AttributesManager<?> attributes, BooleanMapping booleans) {
			this.attributes = attributes;
			this.booleans = booleans;

			this.editorPanel = new JPanel();
			this.editorPanel.setOpaque(false);
			
			this.attributeChooser = new AttributesComboBox((AttributesManager) attributes);
			
			this.cards = new CardLayout();
			this.editorPanel.setLayout(cards);
			
			this.changer = new ChangeAttributeAction(attributeChooser, editorPanel);
		
			this.attributeChooser.setAction(changer);
		
			// With a null manager or mapping no card is built here; the first selection event
			// builds one instead.
			if (attributes != null && booleans != null) {
				populateComponents();
			}
		}
		
		private void populateComponents() {
			// Clearing the panel and the cache together keeps every cached editor matched to a
			// card; the action ignores its event, so the direct call with null builds and shows
			// the card for the current selection.
			editorPanel.removeAll();
			changer.knownAttributes.clear();
			changer.actionPerformed(null);
		}
		
		public JPanel getEditorPanel() {
			return editorPanel;
		}

		public String getAttribute() {
			// The cast requires the selected item to be a FacilityIdAttribute.
			return ((FacilityIdAttribute) attributeChooser.getSelectedItem()).getName();
		}
		
		public void setAttribute(String attribute) {
			this.attributeChooser.setSelectedItem(attribute);
		}
		
		public BooleanMapping getBooleanMapping() {
			// Null when no card has been built yet for the selected name, or when its cached
			// component is not a BooleanMappingEditor.
			JComponent editor = changer.knownAttributes.get(getAttribute());
			if (editor instanceof BooleanMappingEditor)
				return ((BooleanMappingEditor)editor).getBooleanMapping();
			else
				return null;
		}
	
		private class ChangeAttributeAction extends AbstractAction {
			private static final long serialVersionUID = 1L;
			
			
			private final JComboBox source;
			private final JPanel editorPanel;
			/**
			 * Keyed by attribute name, the same string used as the card's name in editorPanel, so
			 * containsKey tells whether the card already exists.
			 */
			final Map<String,JComponent> knownAttributes = new HashMap<String,JComponent>();
			
			public ChangeAttributeAction(final JComboBox source, final JPanel editorPanel) {
				this.source=source;
				this.editorPanel=editorPanel;
			}
			
			public void actionPerformed(ActionEvent e) {
				Attribute attribute = (Attribute) source.getSelectedItem();
				// A null selection gives a null name, so no card is built.
				String attrName = (attribute == null ? null : attribute.getName());
				// construct needed card
				if (attribute != null && !knownAttributes.containsKey(attribute.getName())) {
					JPanel panel = new JPanel();
					panel.setLayout(new GridBagLayout());
					
					JComponent component = getEditorForMapping(booleans, attrName);
					
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx=1;
					c.weighty=1;
					
					panel.add(component, c);
					
					component.setOpaque(false);
					panel.setOpaque(false);
					
					editorPanel.add(panel, attrName);
					knownAttributes.put(attrName,component);
				} 
				// show correct card
				cards.show(editorPanel, attrName);
			}
			
			private JComponent getEditorForMapping(BooleanMapping mapping, String attrName) {
				// Each card's editor wraps the one BooleanMapping given to the outer constructor,
				// so all cards edit that same mapping; attrName does not change the result.
				JComponent component = new BooleanMappingEditor(mapping);
				
				component.setPreferredSize(new Dimension(300, 200));
				component.setBorder(new EmptyBorder(10,10,10,10));
				
				return component;
			}
		}
	}
}
