/*
 * Shows one editable row of a LabelVariant list: a prefix field, an attribute chooser, a postfix
 * field and a delete button, aligned on a shared baseline. The constructor fills the row from the
 * given LabelPart when one is passed. getLabelPart builds a new LabelPart from the current inputs.
 * The delete button asks the owning LabelVariant to remove this row. dispose releases the
 * attribute chooser and is called from LabelVariant.dispose.
 */
package com.welrania.via.gui.setupdialog.panels.text;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.icons.DefaultViaIcons;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

class LabelPartPanel extends JPanel {

  private final AttributesComboBox<?> attributeChooser;
  private final JTextField prefixField;
  private final JTextField postfixField;

  LabelPartPanel(AttributesManager<?> attributes, LabelVariant panel, LabelPart labelPart) {
    attributeChooser = new AttributesComboBox<>(attributes);
    JIconButton btnDelete = new JIconButton(DefaultViaIcons.X_16);
    // The listener passes this row object, so the owner removes exactly this panel from its list.
    btnDelete.addActionListener(e -> panel.removeLabelPart(this));
    btnDelete.setToolTipText("Delete this label part");
    prefixField = new JTextField();
    prefixField.setColumns(10);
    postfixField = new JTextField();
    postfixField.setColumns(10);

    GroupLayout groupLayout = new GroupLayout(this);
    // The three inputs have a minimum width of 50 and can grow without limit, sharing extra width.
    // The delete button stays at its preferred size.
    groupLayout.setHorizontalGroup(
        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addComponent(prefixField, 50, 51, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(attributeChooser, 50, 50, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(postfixField, 50, 53, Short.MAX_VALUE)
                .addComponent(btnDelete, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)));
    groupLayout.setVerticalGroup(
        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(prefixField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(postfixField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                .addComponent(btnDelete)));
    setLayout(groupLayout);

    // Values are filled in after the layout is set. A null labelPart leaves both text fields empty
    // and keeps the chooser's own initial selection.
    setupComponents(attributes, labelPart);
  }

  private void setupComponents(AttributesManager<?> attributes, LabelPart labelPart) {
    if (labelPart != null) {
      // The attribute is looked up by name in the manager, and that attribute object becomes the
      // selected item.
      attributeChooser.setSelectedItem(attributes.getAttributeByName(labelPart.attributeName));
      prefixField.setText(labelPart.prefix);
      postfixField.setText(labelPart.postfix);
    }
  }

  LabelPart getLabelPart() {
    // A fresh LabelPart is built from the live inputs on each call, so edits in the row show up
    // without any listener.
    return new LabelPart(prefixField.getText(),
        ((Attribute) attributeChooser.getSelectedItem()).getName(), postfixField.getText());
  }

  /**
   * Called by the owning LabelVariant when it is disposed.
   */
  public void dispose() {
    attributeChooser.dispose();
  }

}
