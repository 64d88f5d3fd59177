/*
 * Edits the grid size of one HexaGridAggregation through a single decimal field next to a label.
 * The field starts with the aggregation's current size. reload copies that size into the field
 * again, and handleOk writes the typed value back. The aggregation therefore changes only when
 * handleOk is called.
 */
package com.welrania.via.extensions.aggregator.hexaGrid;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.extensions.aggregator.data.AggregationSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

class SettingsPanel extends AggregationSettingsPanel {

    private static final long serialVersionUID = 1L;

    private final DecimalField gridSizeField;
    private final HexaGridAggregation aggregation;

    public SettingsPanel(HexaGridAggregation aggregation) {
        this.aggregation = aggregation;

        JLabel lblGridSize = new JLabel("Grid size:");
        gridSizeField = new DecimalField(aggregation.getGridSize(), 6);
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(lblGridSize)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(lblGridSize)
                                .addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                )
        );
        setLayout(groupLayout);
    }

    /**
     * Overwrites the field with the aggregation's current grid size and discards any edit not yet
     * applied; use it when the aggregation may have been changed by other code since the panel was
     * built.
     */
    void reload() {
        gridSizeField.setValue(aggregation.getGridSize());
    }

    /**
     * Copies the field's value into the aggregation; this is the one place where the panel changes
     * the aggregation.
     */
    @Override
    public void handleOk() {
        aggregation.setGridSize(gridSizeField.getValue());
    }
}
