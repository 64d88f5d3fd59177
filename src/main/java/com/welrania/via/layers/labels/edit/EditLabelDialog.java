/*
 * Shows a dialog for editing a single label: a LabelTablePanel filled with the layer's attribute
 * list and this label's values, with Remove, Cancel and OK buttons. OK writes the edited
 * coordinates, value and attribute values back into the label, tells the layer it changed and runs
 * the caller's update callback. Remove asks for confirmation, takes the label out of the layer and
 * runs the reset callback. Cancel only hides the dialog. Each path that ends the edit hides the
 * dialog instead of disposing it.
 */
package com.welrania.via.layers.labels.edit;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.common.LabelTablePanel;
import com.welrania.via.layers.labels.data.Label;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class EditLabelDialog extends EscapeDialog {
    private static final long serialVersionUID = 1L;

    public EditLabelDialog(final LabelLayer labelLayer, final Label label, final Runnable updateSettingsPanel, final Runnable resetSettingsPanel) {
        setTitle("Edit Label");
        setResizable(false);
        setIconImages(ViaResource.getWindowIcons());
        final JButton btnDelete = new JButton("Remove");
        final JButton btnOk = new JButton("OK");
        final JButton btnCancel = new JButton("Cancel");
        final LabelTablePanel panel = new LabelTablePanel();
        panel.updateAttributes(labelLayer.getAttributesManager().getAttributes(), label);
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        // Horizontally, a stretchable gap pushes Cancel and OK to the right while Remove stays on
        // the left, and the table panel starts 300 wide and may grow.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(
                groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup().addComponent(btnDelete).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                .addComponent(btnCancel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnOk).addContainerGap())
                        .addComponent(panel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))));
        // Vertically, the table panel keeps its preferred height and the three buttons share one
        // baseline row under it.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnOk).addComponent(btnCancel).addComponent(btnDelete))
                .addContainerGap()));
        getContentPane().setLayout(groupLayout);
        btnOk.addActionListener(e -> {
            // Stopping the table's editing first commits any cell that is still being typed into,
            // so the values read below include it. If the OK button is disabled after that,
            // nothing is written.
            panel.stopEditing();
            if (!btnOk.isEnabled())
                return;
            label.setX(panel.getCoordinateX());
            label.setY(panel.getCoordinateY());
            label.setValue(panel.getValue());
            labelLayer.addOrUpdateLabelAttributeValues(label, panel.getLabelValues());
            // The layer is notified only after all fields and attribute values are set, so it sees
            // the finished label.
            labelLayer.updatedLabel(label);
            updateSettingsPanel.run();
            setVisible(false);
        });
        // Cancel discards the panel's edits simply by not copying them into the label.
        btnCancel.addActionListener(e -> setVisible(false));
        btnDelete.addActionListener(e -> {
            final int delete = JOptionPane.showConfirmDialog(this, "Do you really want to remove this label?", "Delete attribute", JOptionPane.YES_NO_OPTION);
            if (delete == JOptionPane.YES_OPTION) {
                labelLayer.removeLabel(label);
                resetSettingsPanel.run();
                setVisible(false);
            }
        });
        // Cancel is registered with the EscapeDialog base, and OK is made the root pane's default
        // button, which Swing triggers on Enter.
        setCancelButton(btnCancel);
        getRootPane().setDefaultButton(btnOk);
    }
}
