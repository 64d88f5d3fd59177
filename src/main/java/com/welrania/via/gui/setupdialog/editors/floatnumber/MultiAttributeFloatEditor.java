/*
 * Lets the user pick an attribute in a combo box and edit the float mapping for that attribute,
 * with one card per attribute in a CardLayout panel. The combo box's action builds a card the
 * first time an attribute is selected, and caches its editor under the attribute name. The mapping
 * for a new card comes from the provider, or from a default chosen by whether the attribute is
 * numeric or discrete. Because cached cards are reused, edits made for one attribute are kept when
 * the user switches away and back. getFloatMapping reads the mapping back from the cached editor
 * of the selected attribute.
 */
package com.welrania.via.gui.setupdialog.editors.floatnumber;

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

/**
 * An editor enabling to map numeric or string attributes to a float value
 */
public class MultiAttributeFloatEditor
{
    private AttributesManager attributes;
    private FloatMappingProvider floats;

    /**
     * Holds one card per attribute, each registered under the attribute name.
     */
    private final JPanel editorPanel;
    
    @SuppressWarnings( { "rawtypes" })
    private final AttributesComboBox<? extends Attribute> attributeChooser; // can hold an AttributesComboBox of any "type"
    private final ChangeAttributeAction changer;
    private final CardLayout cards;

    public MultiAttributeFloatEditor(@SuppressWarnings("rawtypes") AttributesManager<? extends Attribute> attributes, FloatMappingProvider floats)
    {
        this.attributes = attributes;
        this.floats = floats;
        
        editorPanel = new JPanel();
        editorPanel.setOpaque(false);
        
        // choose attribute
        attributeChooser = new AttributesComboBox<>(attributes);
        
        // show editor fields
        cards = new CardLayout();
        editorPanel.setLayout(cards);
        
        // show it all
        changer = new ChangeAttributeAction(attributeChooser, editorPanel);
        attributeChooser.setAction(changer);
        // If either dependency is missing, no card is built here and the panel starts empty.
        if (attributes == null || floats == null) {
            // attributes have not been set
        } else {
            populateComponents();
        }
    }

    /**
     * Clears the panel and the editor cache together, then builds and shows the card for the
     * current selection only.
     */
    private void populateComponents()
    {
        // empty all cards
        editorPanel.removeAll();
        // The cache must be emptied along with the cards, or adaptToSelection would skip building
        // the card and try to show a name that is no longer in the panel.
        changer.knownAttributes.clear();
        // add correct cards for all attributes, and show the current one
        changer.adaptToSelection();
    }

    public JPanel getEditorPanel()
    {
        return editorPanel;
    }

    public JComponent getAttributeChooser()
    {
        return attributeChooser;
    }
    
    public Attribute getAttribute() {
        return (Attribute) attributeChooser.getSelectedItem();
    }

    /**
     * Runs a linear search by name and selects the first match; if no item matches, the selection
     * is left unchanged.
     */
    public void setAttributeByName( String attributeName )
    {
        for( int i = 0; i < attributeChooser.getItemCount(); i++ )
        {
            Attribute attr = attributeChooser.getItemAt( i );
            if( attr.getName().equals( attributeName ) )
            {
                attributeChooser.setSelectedIndex( i );
                break;
            }
        }
    }

    /**
     * Looks up the cached editor by the selected attribute's name. It returns null when that
     * attribute has no card yet, or when its card is only the unsupported-type label.
     */
    public FloatMapping getFloatMapping() {
        // get the mapping of the currently displayed attribute
        JComponent editor = changer.knownAttributes.get(getAttribute().getName()); // get this attributes panel
        if (editor instanceof NumericFloatMappingEditor) {
            return ((NumericFloatMappingEditor)editor).getFloatMapping();
        }
        if (editor instanceof DiscreteFloatMappingEditor) {
            return ((DiscreteFloatMappingEditor)editor).getFloatMapping();
        }
        return null;
    }
    
    private class ChangeAttributeAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private final AttributesComboBox source;
        private final JPanel editorPanel;
        /**
         * Maps each attribute name to the inner editor component rather than to the wrapping
         * panel, so getFloatMapping can cast it to its editor type.
         */
        final Map<String, JComponent> knownAttributes =
                new HashMap<String, JComponent>();

        ChangeAttributeAction(final AttributesComboBox source, final JPanel editorPanel)
        {
            this.source = source;
            this.editorPanel = editorPanel;
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            adaptToSelection();
        }

        private void adaptToSelection()
        {
            Attribute attribute = (Attribute) source.getSelectedItem();
            // With no selection the name is null, so no card is built.
            String attrName = attribute == null ? null : attribute.getName();
            if (attrName != null && !knownAttributes.containsKey(attrName)) {
                final JPanel panel = new JPanel();
                panel.setLayout(new GridBagLayout());

                // A mapping stored in the provider takes precedence; a default is made only when
                // the provider returns null.
                FloatMapping mapping = floats.getFloatMappingForAttribute(attrName);
                if (mapping == null) {
                    Attribute attr = attributes.getAttributeByName(attrName);
                    if (attr instanceof NumericAttribute) {
                        // Provide some bland default for numerical values
                        NumericFloatMapping floatMapping = new NumericFloatMapping();
                        // The numeric default maps the key 0.0 to 1.0f and the key 10.0 to 2.0f.
                        floatMapping.addMapping(0.0, 1.0f);
                        floatMapping.addMapping(10.0, 2.0f);
                        mapping = floatMapping;
                    } else if (attr instanceof DiscreteAttribute) {
                        // Provide some bland default for discrete values
                        DiscreteFloatMapping floatMapping = new DiscreteFloatMapping();
                        // The discrete default is a single entry mapping the key "*" to 1.0f.
                        floatMapping.addMapping("*", 1.0f);
                        mapping = floatMapping;
                    }
                }
                // Mappings that are neither numeric nor discrete get no editor, so a label naming
                // the mapping's class is shown in their place.
                JComponent component = getEditorForMapping(mapping, attrName);
                if (component == null) {
                    component = new JLabel(attrName + " is of unsupported type " + mapping.getClass().getCanonicalName());
                }

                // BOTH fill with weights of 1.0 makes the editor take up the whole card.
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1.0;
                c.weighty = 1.0;
                panel.add(component, c);

                component.setOpaque(false);
                panel.setOpaque(false);
                // The card name is the attribute name, which is the key cards.show uses below.
                editorPanel.add(panel, attrName);
                knownAttributes.put(attrName, component);
            }
            // Runs on every selection, so a card that is already cached is shown again without
            // being rebuilt.
            cards.show(editorPanel, attrName);
        }

        @SuppressWarnings("unchecked")
        private JComponent getEditorForMapping(FloatMapping floats, String attrName) {
            JComponent component = null;
            if( floats instanceof NumericFloatMapping )
            {
                component = new NumericFloatMappingEditor( (NumericFloatMapping) floats );
                // The attribute is looked up again and cast to the matching kind; the enumerator
                // is passed on only when the attribute exists, and that is what enables the
                // editor's histogram item.
                NumericValueEnumerator valueEnumerator = (NumericAttribute) attributes.getAttributeByName(attrName);
                if( valueEnumerator != null )
                    ((NumericFloatMappingEditor) component).setValueEnumerator(valueEnumerator);
            } else if (floats instanceof DiscreteFloatMapping) {
                component = new DiscreteFloatMappingEditor((DiscreteFloatMapping) floats);
                DiscreteValueEnumerator valueEnumerator = (DiscreteAttribute) attributes.getAttributeByName(attrName);
                if( valueEnumerator != null )
                    ((DiscreteFloatMappingEditor) component).setValueEnumerator(valueEnumerator);
            }

            if (component != null) {
                // Each editor gets a preferred size of 300 by 200 and a 10-pixel empty border on
                // every side.
                component.setPreferredSize(new Dimension(300, 200));
                component.setBorder(new EmptyBorder(10, 10, 10, 10));
            }

            return component;
        }
    }

    /**
     * Only the combo box needs disposing.
     */
    public void dispose() {
        attributeChooser.dispose();
    }

}
