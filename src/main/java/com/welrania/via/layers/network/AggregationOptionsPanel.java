/*
 * Swing panel with a label and a combo box for choosing how values of multiple links are
 * aggregated. The combo lists every AggregationType in declaration order, shows each one by its
 * display name, and preselects the type passed to the constructor. getAggregationType reads back
 * the current choice.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.swing.lists.NameListCellRenderer;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class AggregationOptionsPanel extends JPanel
{
    private JComboBox<AggregationType> typeChooser;

    /**
     * Create the panel.
     */
    public AggregationOptionsPanel(AggregationType aggregationType)
    {
        JLabel lblAggregateMultipleValues = new JLabel("Aggregate multiple links by taking");
        
        typeChooser = new JComboBox<>();
        GroupLayout groupLayout = new GroupLayout(this);
        // Label and combo sit in one row after the container gap, and the vertical group aligns
        // them on their baseline.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblAggregateMultipleValues)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(typeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblAggregateMultipleValues)
                        .addComponent(typeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        setLayout(groupLayout);
        
        // The renderer shows the display name field instead of the enum constant name.
        typeChooser.setRenderer(new NameListCellRenderer<AggregationType>((value) -> value.name));
        for (AggregationType type: AggregationType.values())
        {
            typeChooser.addItem(type);
        }
        // Preselect the caller's type so the panel opens on the current setting.
        typeChooser.setSelectedItem(aggregationType);
        
        // Non-opaque so the parent's background shows through.
        setOpaque(false);
    }
    
    public AggregationType getAggregationType()
    {
        // Returns the combo's selected item cast back to the enum.
        return (AggregationType)typeChooser.getSelectedItem();
    }
}
