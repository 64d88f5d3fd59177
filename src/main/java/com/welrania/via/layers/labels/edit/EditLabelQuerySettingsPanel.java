/*
 * Side panel bound to at most one label at a time. setLabel loads the label's attribute values
 * into the inherited table panel and enables both buttons only while a label is set. The left
 * button removes the label after a confirmation, and the right button writes the table's edits
 * back into it. reset and a removal both leave the buttons disabled.
 */
package com.welrania.via.layers.labels.edit;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.common.LabelQuerySettingsPanel;
import com.welrania.via.layers.labels.data.Label;

import javax.swing.JOptionPane;

class EditLabelQuerySettingsPanel extends LabelQuerySettingsPanel {
    private static final long serialVersionUID = 1L;

    private Label label = null;

    public EditLabelQuerySettingsPanel(LabelLayer labelLayer) {
        super(labelLayer, "remove label", "update label");

        leftButton.setEnabled(false);
        leftButton.addActionListener(e -> {
            final int delete = JOptionPane.showConfirmDialog(EditLabelQuerySettingsPanel.this, "Do you really want to remove this label?", "Delete attribute", JOptionPane.YES_NO_OPTION);
            if (delete == JOptionPane.YES_OPTION) {
                // After removal the label reference is cleared and the panel reset, so both
                // buttons are disabled until another label is chosen.
                labelLayer.removeLabel(label);
                setLabel(null);
                reset();
            }

        });

        rightButton.setEnabled(false);
        rightButton.addActionListener(e -> {
            // Committing any open cell edit first makes the values read below complete.
            panel.stopEditing();
            if (!rightButton.isEnabled())
                return;
            if (label == null)
                return;
            label.setX(panel.getCoordinateX());
            label.setY(panel.getCoordinateY());
            label.setValue(panel.getValue());
            labelLayer.addOrUpdateLabelAttributeValues(label, panel.getLabelValues());
            labelLayer.updatedLabel(label);
        });
    }

    @Override
    public void reset() {
        super.reset();
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
    }

    /**
     * Re-reads the table from the current label, for example after the dialog changed it; with no
     * label set it does nothing.
     */
    public void update() {
        if (label != null) {
            panel.updateAttributes(labelLayer.getAttributesManager().getAttributes(), label);
        }
    }

    public void setLabel(Label label) {
        this.label = label;
        if (this.label != null) {
            panel.updateAttributes(labelLayer.getAttributesManager().getAttributes(), this.label);
        }
        leftButton.setEnabled(this.label != null);
        rightButton.setEnabled(this.label != null);
    }
}
