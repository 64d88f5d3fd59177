/*
 * A panel that maps an attribute's value to a float through a MultiAttributeFloatEditor. The
 * editor owns the attribute chooser and the editor panel, and this class only places them beside
 * an "Attribute" label with GroupLayout. The name, mapping and dispose calls are all forwarded to
 * that editor, so any state this panel reports lives in the editor.
 */
package com.welrania.via.gui.setupdialog.panels.floatnumber;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.editors.floatnumber.MultiAttributeFloatEditor;
import com.welrania.via.gui.setupdialog.providers.FloatMappingProvider;
import com.welrania.via.mapping.floatnumber.FloatMapping;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * A panel for mapping an attribute value to a float-number.
 */
public class MappingNumberVariant extends VariantPanel {
    /**
     * This editor is the single source of the chooser, the editor panel and the resulting
     * FloatMapping.
     */
    private final MultiAttributeFloatEditor numberEditor;

    public MappingNumberVariant(AttributesManager<?> attributes, FloatMappingProvider values) {
        JLabel lblAttribute = new JLabel("Attribute");
        numberEditor = new MultiAttributeFloatEditor(attributes, values);
        // Both components are taken from the editor rather than created here, so their behaviour
        // is defined by the editor.
        final JComponent attributeChooser = numberEditor.getAttributeChooser();
        final JPanel panel = numberEditor.getEditorPanel();

        GroupLayout groupLayout = new GroupLayout(this);
        // The chooser row mirrors AttributeNumberVariant (chooser 0/382/unbounded). The editor
        // panel spans the full width, preferring 450.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblAttribute)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
                .addComponent(panel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
        );
        // The editor panel is the only vertically stretchable part. It prefers 261 and takes all
        // extra height below the chooser row.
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
     * A null name returns early, keeping whatever attribute the editor already has. Any other name
     * is handed to the editor unchanged.
     */
    public void setAttributeName(String attributeName) {
        if(attributeName == null) {
            return;
        }
        numberEditor.setAttributeByName(attributeName);
    }

    public String getAttributeName() {
        // The editor's attribute is dereferenced directly, so this call relies on the editor
        // having an attribute set.
        return numberEditor.getAttribute().getName();
    }

    public FloatMapping getFloatMapping() {
        // The mapping is produced by the editor from its current attribute and settings.
        return numberEditor.getFloatMapping();
    }


    @Override
    public void dispose() {
        super.dispose();
        // The editor is disposed after the superclass cleanup, because this panel created it.
        numberEditor.dispose();
    }
}
