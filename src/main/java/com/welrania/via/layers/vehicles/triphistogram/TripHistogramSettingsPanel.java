/*
 * Lays out a transit checkbox, a bin-size chooser and a vehicle filter chooser in one row. Each
 * control writes its choice into the chart's shared Settings and then asks the chart to recompute.
 * The filter list offers a match-all entry followed by every IdSet found in the model's registry.
 * Listeners are attached only after the controls are filled and preselected, so building the panel
 * triggers no recomputation.
 */
package com.welrania.via.layers.vehicles.triphistogram;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.MatchAllIdSet;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * The Panel below the histogram allowing to set the bin size and filter
 */
class TripHistogramSettingsPanel extends JPanel {

    private final Settings settings;

    TripHistogramSettingsPanel(TripHistogramChart chart, ViaModel model) {
        settings = chart.settings;

        JCheckBox chckbxExcludePt = new JCheckBox("Exclude transit vehicles");
        // Checked at start to match the default excludePt of true in Settings.
        chckbxExcludePt.setSelected(true);

        // The order of these labels must match the minute values array in the bin-size listener,
        // which maps by selected index.
        JComboBox<String> binsizeChooser = new JComboBox<String>(new String[] { "1 min", "5 min", "10 min", "15 min",
                "20 min", "30 min", "60 min" });

        JComboBox<IdSet> filterChooser = new JComboBox<IdSet>();

        filterChooser.setRenderer(new NameListCellRenderer(item -> {
            IdSet idSet = (IdSet) item;
            return idSet.getName();
        }));

        // A separate match-all instance from the one Settings starts with; as the first item
        // added, it becomes the initial selection.
        IdSet useAll = new MatchAllIdSet("All vehicles");
        filterChooser.addItem(useAll);
        for (IdSet idSet : model.registry().findAll(IdSet.class)) {
            filterChooser.addItem(idSet);
        }

        JLabel filterLabel = new JLabel("Filter:");
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                        .addContainerGap().addComponent(chckbxExcludePt).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(binsizeChooser).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(filterLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(filterChooser).addContainerGap(0,
                                Short.MAX_VALUE)));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addContainerGap()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(chckbxExcludePt)
                                .addComponent(binsizeChooser).addComponent(filterLabel)
                                .addComponent(filterChooser))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)));
        setLayout(groupLayout);

        chckbxExcludePt.addActionListener((ActionEvent e) -> {
            settings.excludePt = chckbxExcludePt.isSelected();
            chart.settingsChanged();
        });
        binsizeChooser.addActionListener((ActionEvent e) -> {
            // For example, index 3, shown as "15 min", selects 15 from this array.
            settings.binSize_minutes = new int[] { 1, 5, 10, 15, 20, 30, 60 }[binsizeChooser.getSelectedIndex()];
            chart.settingsChanged();

        });
        filterChooser.addActionListener((ActionEvent e) -> {
            // The selected IdSet object itself becomes the filter used by the next Data update.
            settings.filter = (IdSet) filterChooser.getSelectedItem();
            chart.settingsChanged();
        });

        // With no transit vehicles the checkbox cannot change any result, so it is hidden;
        // excludePt keeps its current value.
        if (chart.scenario.transit().getTransitVehicleIds().isEmpty())
            chckbxExcludePt.setVisible(false);
    }
}
