/*
 * Shows the model's removable layers as a table of checkbox rows, and on "Remove Selected" hides
 * itself and removes each ticked layer from the model. Each row index matches the list index of
 * the layer snapshot taken when the dialog is built, so the apply listener can turn ticked rows
 * back into layers. Cancel, and presumably Escape through setCancelButton, just hide the dialog.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.background.BackgroundLayer;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Lets the user tick layers for removal. The background layer is not offered, as it cannot be
 * removed.
 */
public class RemoveMultipleLayersDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a field so the apply listener can read the checkbox column when the button is
     * pressed.
     */
    private final JTable table;

    public RemoveMultipleLayersDialog(final Frame owner, final ViaModelImpl model) {
        super(owner);
        setTitle("Remove Layers");

        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Remove Selected");
        final JScrollPane scrollPane = new JScrollPane();

        JLabel lblSelectLayersTo = new JLabel("Select layers to be removed");

        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // The scroll pane prefers 350 pixels of width and grows without limit, while the two
        // buttons stay right-aligned below it.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                                .addComponent(lblSelectLayersTo)
                                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                        .addComponent(btnApply)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(btnCancel)))
                        .addContainerGap()));
        // The scroll pane prefers 160 pixels of height and takes any extra height, keeping the
        // label above and the buttons below at their natural sizes.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblSelectLayersTo)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnCancel).addComponent(btnApply))
                        .addContainerGap()));

        // Snapshot of the removable layers, so row i keeps matching the same layer while the
        // model's list changes.
        final List<Layer> layers = new ArrayList<Layer>();
        for (Layer layer : model.getLayers()) {
            if (layer instanceof BackgroundLayer == false) {
                layers.add(layer);
            }
        }
        // The row count is fixed here, because the table only ever gets rows in the loop below,
        // one per snapshot entry and in the same order.
        final int n = layers.size();

        // Only the checkbox column can be edited.
        CustomTableModel tableModel = new CustomTableModel(0, 2)
                .columnClasses(Boolean.class, String.class)
                .columnNames("", "Layer")
                .editableColumns(true, false);
        for (Layer layer : layers) {
            // Every row starts unticked with a Boolean value, which is what lets the cast in the
            // apply loop unbox column 0 for any row.
            tableModel.addRow(new Object[] { Boolean.FALSE, layer.getName() });
        }

        table = new JTable(tableModel);
        table.setRowSelectionAllowed(false);
        table.setShowGrid(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        // Capping the checkbox column at 50 pixels leaves the rest of the width to the layer
        // names.
        table.getColumnModel().getColumn(0).setMaxWidth(50);

        scrollPane.setViewportView(table);
        getContentPane().setLayout(groupLayout);

        setCancelButton(btnCancel);
        // With Cancel as the root pane's default button, Enter closes the dialog rather than
        // removing anything.
        getRootPane().setDefaultButton(btnCancel);

        btnCancel.addActionListener(e -> setVisible(false));
        btnApply.addActionListener(e -> {
            setVisible(false);
            // Rows map straight to snapshot indices, so with three layers and rows 0 and 2 ticked,
            // layers.get(0) and layers.get(2) are removed.
            for (int i = 0; i < n; i++) {
                if ((Boolean) table.getValueAt(i, 0)) {
                    model.removeLayer(layers.get(i));
                }
            }
        });

        // pack() lays out the components first, then the window is given a fixed 400 by 300 size.
        pack();
        Dimension dim = new Dimension(400, 300);
        setPreferredSize(dim);
        setSize(dim);
    }
}
