/*
 * Builds the row of column headings shown above the coordinate rows, with labels for the name, X
 * attribute, Y attribute and CRS. Its horizontal group repeats the widths used by CoordinatePanel,
 * 150, 120, 120 and 100 plus a fixed 24, so each label sits over its column.
 */
package com.welrania.via.extensions.xyPlotter.layer.setup;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class HeaderPanel extends JPanel {
    /**
     * The fields reuse the names of the CoordinatePanel components whose columns they head, but
     * each one is a plain label.
     */
    private JLabel txtName;
    private JLabel crsChooser;
    private JLabel yChooser;
    private JLabel xChooser;
    private JLabel btnDelete;

    public HeaderPanel() {
        xChooser = new JLabel("X Attribute");

        yChooser = new JLabel("Y Attribute");

        crsChooser = new JLabel("CRS");

        txtName = new JLabel("Name");

        // This empty label fills the 24-pixel column that the delete button takes in each row,
        // which keeps the other headings aligned with their fields.
        btnDelete = new JLabel("");

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                    .addComponent(txtName, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(xChooser, 0, 120, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(yChooser, 0, 120, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(crsChooser, 0, 100, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnDelete, 24, 24, 24))
        );
        // The labels share a baseline, whereas the rows below centre their components. A trailing
        // container gap adds space below the headings.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(groupLayout.createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(crsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(yChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(xChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(btnDelete, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
        );
        setLayout(groupLayout);
        // Non-opaque, so the parent's background shows through behind the headings.
        this.setOpaque(false);
        this.setBackground(Color.WHITE);
    }

}
