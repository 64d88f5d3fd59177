/*
 * A setup-dialog panel that lets the user choose an attribute whose value is used directly as the
 * number. The constructor fills an AttributesComboBox from the given manager, adds a wrapped info
 * label and a bold warning label, and lays them out with GroupLayout. It then calls
 * setupComponents, which fills the warning only when the chooser is empty. setAttributeName and
 * getAttributeName translate between attribute names and the chooser's selection, and dispose
 * releases the chooser after the superclass.
 */
package com.welrania.via.gui.setupdialog.panels.floatnumber;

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

public class AttributeNumberVariant extends VariantPanel {
    private AttributesComboBox<Attribute> attributeChooser;
    private JLabel lblAttribute = new JLabel("Attribute");
    private JXLabel lblInfo;
    private JXLabel lblWarning;

    public AttributeNumberVariant(AttributesManager<?> manager) {
        attributeChooser = new AttributesComboBox<Attribute>(manager, true, false);
        lblInfo = new JXLabel("Use the attribute value directly");
        lblInfo.setLineWrap(true); // Wrap lines of text
        lblInfo.setFont(UIManager.getFont("ToolTip.font"));

        lblWarning = new JXLabel("");
        lblWarning.setLineWrap(true); // Wrap lines of text
        // The warning uses the same tooltip font as the info label, but bold, so the two lines
        // differ only in weight.
        lblWarning.setFont(UIManager.getFont("ToolTip.font").deriveFont(Font.BOLD));

        GroupLayout groupLayout = new GroupLayout(this);
        // The label and chooser share one row, and the chooser can shrink to 0 or grow from its
        // preferred 382. The info and warning labels each span the full width, preferring 450.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblAttribute)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(attributeChooser, 0, 382, Short.MAX_VALUE))
                .addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addComponent(lblWarning, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
        );
        // The trailing container gap can grow without limit, so extra height collects below the
        // warning and the rows stay at the top.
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

        // The item count is checked once, here, so the warning reflects only the chooser's
        // contents at construction time.
        setupComponents();
    }

    private void setupComponents() {
        // With no items the warning is shown; otherwise it keeps its initial empty text.
        if(attributeChooser.getItemCount() == 0) {
            lblWarning.setText("No numeric attributes available.");
        }
    }



    @Override
    public String getTitle() {
        return "Attribute";
    }


    /**
     * A null name or a name that matches no item leaves the current selection unchanged. For
     * example, with items "a", "b", "a", passing "a" selects index 0 and stops.
     */
    public void setAttributeName(String attributeName) {
        if(attributeName == null) {
            return;
        }

        final int n = attributeChooser.getItemCount();
        for(int i = 0; i < n; ++i) {
            Attribute attribute = attributeChooser.getItemAt(i);
            // The match uses String.equals, so it is exact and case-sensitive.
            if(attribute.getName().equals(attributeName)) {
                attributeChooser.setSelectedIndex(i);
                return;
            }
        }
    }

    public String getAttributeName() {
        // Returns null when nothing is selected, for example when the chooser was built empty.
        return attributeChooser.getSelectedItem() == null? null : ((Attribute) attributeChooser.getSelectedItem()).getName();
    }


    @Override
    public void dispose() {
        super.dispose();
        // The chooser is disposed after the superclass cleanup, because this panel created it.
        attributeChooser.dispose();
    }
}
