/*
 * Pairs an attribute combo box with a card panel that shows one color-mapping editor per attribute
 * name. The editors are created lazily: the first time an attribute is selected,
 * ChangeAttributeAction builds an editor from the provider's stored mapping, or from a default
 * mapping that depends on the attribute's type. It then caches the editor by name and adds it as a
 * card under that name. Later selections only switch cards. getColorMapping reads the mapping back
 * from the cached editor of the current selection.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorGradients;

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
 * This class creates an AttributesComboBox and makes sure that the correct editor is displayed for the currently
 * selected attribute.
 */
public class MultiAttributeColorEditor {

    /**
     * Looked up again by name when a card is built, to pick a default mapping and to attach value
     * enumerators.
     */
    private AttributesManager<?> attributes;

    /**
     * Source of the existing mapping for each attribute name; a null result triggers the
     * default-mapping path.
     */
    private ColorMappingProvider colors;

    private final JPanel editorPanel;

    private final AttributesComboBox<Attribute> attributeChooser;

    private final ChangeAttributeAction changer;

    /**
     * Passed to every editor created here, numeric or discrete.
     */
    private final boolean supportAlpha;

    private final CardLayout cards;

    /**
     * Only numeric editors receive these gradients.
     */
    private final ColorGradients colorGradients;

    public MultiAttributeColorEditor(
            AttributesManager<?> attributes,
            ColorMappingProvider colors,
            boolean supportAlpha,
            ColorGradients colorGradients
    ) {
        this.attributes = attributes;
        this.colors = colors;
        this.supportAlpha = supportAlpha;
        this.colorGradients = colorGradients;
        this.editorPanel = new JPanel();
        editorPanel.setOpaque(false);
        this.attributeChooser = new AttributesComboBox<Attribute>(attributes);
        this.cards = new CardLayout();
        editorPanel.setLayout(cards);
        this.changer = new ChangeAttributeAction(attributeChooser, editorPanel);
        // Installing the action makes every selection change in the combo box run
        // adaptToSelection.
        this.attributeChooser.setAction(changer);
        // Without both collaborators no card is built here, so the panel stays empty until a
        // selection change builds one.
        if (attributes != null && colors != null) {
            this.populateComponents();
        }
    }

    /**
     * Clears the cards and the cache together, so both stay in step, then builds the card for the
     * current selection.
     */
    private void populateComponents() {
        editorPanel.removeAll();
        changer.knownAttributes.clear();
        this.changer.adaptToSelection();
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

    /**
     * Select the attribute with the given name.
     */
    public void setAttributeByName(String attributeName) {
        // Only the first item with a matching name is selected; if none matches, the selection
        // stays as it was.
        for (int i = 0; i < attributeChooser.getItemCount(); i++) {
            Attribute attr = attributeChooser.getItemAt(i);
            if (attr.getName().equals(attributeName)) {
                // Changing the selection lets the combo box's action switch the shown card.
                attributeChooser.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Returns null when the cached component is neither editor type, for example the fallback
     * label shown for an unsupported attribute type.
     */
    public ColorMapping getColorMapping() {
        JComponent editor = changer.knownAttributes.get(getAttribute().getName());
        if (editor instanceof NumericColorMappingEditor) {
            return ((NumericColorMappingEditor) editor).getColorMapping();
        }
        if (editor instanceof DiscreteColorMappingEditor) {
            return ((DiscreteColorMappingEditor) editor).getColorMapping();
        }
        return null;
    }

    /**
     * This action lets the editorPanel display the right card when the current attribute has changed.
     */
    private class ChangeAttributeAction
            extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final AttributesComboBox source;

        private final JPanel editorPanel;

        /**
         * Maps attribute name to the editor itself, not to its wrapper panel, so getColorMapping
         * can cast it directly; a name present here already has a card.
         */
        final Map<String, JComponent> knownAttributes = new HashMap<String, JComponent>();

        ChangeAttributeAction(final AttributesComboBox source, final JPanel editorPanel) {
            this.source = source;
            this.editorPanel = editorPanel;
        }

        public void actionPerformed(ActionEvent e) {
            this.adaptToSelection();
        }

        /**
         * Retrieves the current selection and shows the correct widget.
         * By separating this from <code>actionPerformed</code>, this method of the action can be accessed.
         */
        private void adaptToSelection() {
            Attribute attribute = (Attribute) source.getSelectedItem();
            String attrName = (attribute == null ? null : attribute.getName());
            if (attrName != null && !knownAttributes.containsKey(attrName)) {
                JPanel panel = new JPanel();
                panel.setLayout(new GridBagLayout());
                // The stored mapping may be of any type; getEditorForColors decides whether it can
                // be edited.
                Object colors = MultiAttributeColorEditor.this.colors.getColorsForAttribute(attrName);
                if (colors == null) {
                    // this is the case if the user selects an attribute-name for which no colors are set yet
                    // in this case we guess the color-mapping from the attribute
                    Attribute attr = MultiAttributeColorEditor.this.attributes.getAttributeByName(attrName);
                    if (attr instanceof NumericAttribute) {
                        // The default numeric mapping has two stops, at 0 and 10.
                        NumericColorMapping mapping = new NumericColorMapping();
                        mapping.addColor(0, 0xffff0000);
                        mapping.addColor(10, 0xffffff00);
                        colors = mapping;
                    } else if (attr instanceof DiscreteAttribute) {
                        DiscreteColorMapping mapping = new DiscreteColorMapping();
                        // A single wildcard entry gives every discrete value the same starting
                        // color.
                        mapping.addMapping("*", 0xffff0000);
                        colors = mapping;
                    } else {
                        // We return a new empty Object() if we do not know how to handle the given attribute
                        colors = new Object();
                    }
                }
                JComponent component = getEditorForColors(colors, attrName);
                if (component == null) {
                    // Reached for attributes of unknown type, whose plain Object yields a label
                    // naming java.lang.Object, and for stored mappings of any other class.
                    component = new JLabel(attrName + " is of unsupported type " + colors.getClass().getCanonicalName());
                }
                GridBagConstraints c = new GridBagConstraints();
                // Fill and weights of 1 let the editor stretch over the whole card instead of
                // keeping its preferred size.
                c.fill = GridBagConstraints.BOTH;
                c.weightx = 1;
                c.weighty = 1;
                panel.add(component, c);
                component.setOpaque(false);
                panel.setOpaque(false);
                // Registers the card under the attribute name, the same key that cards.show uses
                // below.
                editorPanel.add(panel, attrName);
                knownAttributes.put(attrName, component);
            }
            MultiAttributeColorEditor.this.cards.show(editorPanel, attrName);
        }

        private JComponent getEditorForColors(Object colors, String attrName) {
            JComponent component = null;
            if (colors instanceof NumericColorMapping) {
                component = new NumericColorMappingEditor((NumericColorMapping) colors, supportAlpha, colorGradients);
                // The looked-up attribute is cast to NumericAttribute and used as the editor's
                // source of values; it is attached only when it is not null.
                NumericValueEnumerator valueEnumerator = (NumericAttribute) MultiAttributeColorEditor.this.attributes
                        .getAttributeByName(attrName);
                if (valueEnumerator != null) {
                    ((NumericColorMappingEditor) component).setValueEnumerator(valueEnumerator);
                }
            } else if (colors instanceof DiscreteColorMapping) {
                component = new DiscreteColorMappingEditor((DiscreteColorMapping) colors, supportAlpha);
                // Unlike the numeric branch, the enumerator is set without a null check.
                DiscreteValueEnumerator valueEnumerator = (DiscreteAttribute) MultiAttributeColorEditor.this.attributes
                        .getAttributeByName(attrName);
                ((DiscreteColorMappingEditor) component).setValueEnumerator(valueEnumerator);
            }
            if (component != null) {
                // Every editor built here asks for 300 by 200 pixels with a 10-pixel margin.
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
