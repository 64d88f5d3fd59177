/*
 * Wraps an attribute combo box fed by the attributes manager and lets other code follow which
 * attribute is picked as the ID. Each action event from the combo reads the selected item and
 * passes it to every registered AttributeChangeListener in registration order.
 */
package com.welrania.via.gui.setupdialog.panels.attributes;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

public class IdSelectorVariant<A extends Attribute> extends VariantPanel {

    private final JLabel infoLabel;
    private final AttributesComboBox<A> attributeChooser;
    private final AttributesManager<A> attributesManager;
    /**
     * A copy-on-write list lets a listener register another listener during dispatch without a
     * ConcurrentModificationException; the loop sees the snapshot taken when it started.
     */
    final private List<AttributeChangeListener<A>> changeListeners = new CopyOnWriteArrayList<>();

    public IdSelectorVariant(AttributesManager<A> attributesManager) {
        this.attributesManager = attributesManager;

        this.infoLabel = new JLabel("Select an attribute that acts as Id.");
        attributeChooser = new AttributesComboBox<>(this.attributesManager);

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup()
                    .addComponent(infoLabel)
                    .addComponent(attributeChooser))
                .addContainerGap()
        );
        groupLayout.setVerticalGroup(
            groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(infoLabel)
                .addComponent(attributeChooser)
                .addContainerGap(-1, Short.MAX_VALUE)
        );
        setLayout(groupLayout);

        attributeChooser.addActionListener(e -> {
            // The cast is unchecked, but the combo is built from the same AttributesManager<A>; a
            // null selection is passed on as null.
            A newAttribute = (A)attributeChooser.getSelectedItem();
            for (AttributeChangeListener<A> listener : changeListeners) {
                listener.attributeChanged(newAttribute);
            }
        });

    }

    public A getIdAttribute() {
        // Returns null when the combo has no selection.
        return (A)attributeChooser.getSelectedItem();
    }

    public void addChangeListener(AttributeChangeListener<A> listener) {
        changeListeners.add(listener);
    }

    @Override
    public String getTitle() {
        return "ID Attribute";
    }

    @Override
    public void dispose() {
        // Disposal is delegated to the combo box, the only part here created against the manager.
        attributeChooser.dispose();
    }

    public static interface AttributeChangeListener<A> {
        void attributeChanged(A newAttribute);
    }
}
