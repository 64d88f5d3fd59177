/*
 * A panel holding a single decimal text field for a fixed number, initialised from the
 * constructor's float. setValue writes a double into the field as text, and getValue reads the
 * field's parsed value back as a double.
 */
package com.welrania.via.gui.setupdialog.panels.floatnumber;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;

public class FixedNumberVariant extends VariantPanel {
	/**
	 * The generated serial UID (see {@link Serializable})
	 */
	private static final long serialVersionUID = 1L;
	private DecimalField textField;

    public FixedNumberVariant(float value) {
        // The field is seeded with the constructor value, then widened to ten columns on the next
        // line.
        textField = new DecimalField(value, 10);
        textField.setColumns(10);
        GroupLayout groupLayout = new GroupLayout(this);
        // The field keeps its preferred size at the top left. The container gaps (316 wide, 272
        // tall, both growable) take up the rest of the panel.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(316, Short.MAX_VALUE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(272, Short.MAX_VALUE))
        );
        setLayout(groupLayout);
    }

    @Override
    public String getTitle() {
        return "Single Value";
    }

    public void setValue(double value) {
        // The text comes from Double.toString, so 2.5 becomes "2.5" and 1e7 becomes "1.0E7".
        textField.setText(Double.toString(value));
    }

    public double getValue() {
        // The value is read from the field itself, not from a cached copy, so it reflects what the
        // user has typed.
        return textField.getValue();
    }
}
