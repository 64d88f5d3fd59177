/*
 * Settings panel for the activity chains table. A checkbox turns agent filtering on or off, and a
 * combo box picks the id set to filter by. Both controls write straight into the chart's shared
 * Settings and then call settingsChanged, which rebuilds the table.
 */
package com.welrania.via.layers.activities.actions.actchains;

import com.welrania.utils.data.NamedObject;
import com.welrania.via.data.idSets.IdSet;

import java.util.Collection;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

class ActChainsSettingsPanel extends JPanel
{
    private final ActChainsChart chart;
    private JCheckBox chckbxFilterAgents;
    private JComboBox<NamedObject<IdSet>> groupChooser;

    public ActChainsSettingsPanel(ActChainsChart chart) {
        this.chart = chart;
        
        // The initial state mirrors the chart's current settings. The combo box is usable only
        // while filtering is on.
        chckbxFilterAgents = new JCheckBox("Filter Agents:", this.chart.settings.isFiltering);
        groupChooser = new JComboBox<>();
        groupChooser.setEnabled(this.chart.settings.isFiltering);
        
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(chckbxFilterAgents)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(groupChooser, GroupLayout.PREFERRED_SIZE, 231, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(1, Short.MAX_VALUE))
        );
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(chckbxFilterAgents)
                    .addComponent(groupChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        setLayout(groupLayout);
        
        setupComponents();
    }

    /**
     * The cast is unchecked because getSelectedItem returns Object. Every item added here is a
     * NamedObject<IdSet>.
     */
    @SuppressWarnings("unchecked")
    private void setupComponents() {
        chckbxFilterAgents.addActionListener(e -> {
            chart.settings.isFiltering = chckbxFilterAgents.isSelected();
            groupChooser.setEnabled(chart.settings.isFiltering);
            chart.settingsChanged();
        });
        groupChooser.addActionListener(e -> {
            chart.settings.group = ((NamedObject<IdSet>) groupChooser.getSelectedItem()).get();
            chart.settingsChanged();
        });
        Collection<? extends IdSet> idSets = chart.model.registry().findAll(IdSet.class);
        // With no id set in the registry, filtering has nothing to use, so both controls are
        // disabled and filtering is forced off. The placeholder item wraps null.
        if (idSets.isEmpty()) {
            groupChooser.addItem(new NamedObject<IdSet>(null, "No Id Sets defined."));
            groupChooser.setEnabled(false);
            chckbxFilterAgents.setEnabled(false);
            chckbxFilterAgents.setSelected(false);
            chart.settings.isFiltering = false;
        } else {
            groupChooser.removeAllItems();
            for (IdSet idSet : idSets) {
                NamedObject<IdSet> o = new NamedObject<IdSet>(idSet, idSet.getName());
                groupChooser.addItem(o);
                // Restores the previously chosen group, matched by identity.
                if (idSet == chart.settings.group) {
                    groupChooser.setSelectedItem(o);
                }
            }
        }
    }
}
