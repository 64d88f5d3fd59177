/*
 * Swing settings panel that shows the time resolution and, when asked, the speed unit of a
 * DynamicLinkSpeedAttribute in two combo boxes. The constructor reads the attribute's current
 * values into combo indices, and apply writes the selected indices back as TimeBinSize and
 * SpeedUnit values. Both directions rely on the same fixed order of the combo entries, so the
 * label arrays and both pairs of switches must change together.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributes.Attribute;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

class TimeBinSizeSettingsPanel extends Attribute.AttributePanel {

    private final DynamicLinkSpeedAttribute attribute;
    private final JComboBox<String> timebinChooser;
    @SuppressWarnings("rawtypes")
    private final JComboBox unitChooser;
    /**
     * When false, the unit row is hidden and apply leaves the attribute's speed unit unchanged.
     */
    private final boolean showSpeedUnit;

    TimeBinSizeSettingsPanel(DynamicLinkSpeedAttribute attribute, boolean showSpeedUnit) {
        this.attribute = attribute;
        this.showSpeedUnit = showSpeedUnit;
        JLabel lblTimeResolution = new JLabel("Time Resolution:");
        timebinChooser = new JComboBox<>();
        // Entry order is the index contract: indices 0 to 4 stand for MINUTES_15, MINUTES_20,
        // MINUTES_30, MINUTES_60 and ALL in both the constructor and apply.
        timebinChooser.setModel(new DefaultComboBoxModel<>(
                new String[]{"15 min", "20 min", "30 min", "60 min", "all"}));

        JLabel lblUnit = new JLabel("Unit:");
        unitChooser = new JComboBox<>();
        // Indices 0 to 2 stand for METER_PER_SECOND, KILOMETER_PER_HOUR and MILES_PER_HOUR.
        unitChooser.setModel(new DefaultComboBoxModel<>(new String[] {"m/s", "km/h", "mph"}));
        GroupLayout groupLayout = new GroupLayout(this);
        // Labels share a left column and the combos a right column; the non-resizable parallel
        // group, with combo maximum Short.MAX_VALUE, gives both combos the same width, and the
        // trailing container gap absorbs extra horizontal space.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(lblTimeResolution)
                        .addComponent(lblUnit))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(unitChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(timebinChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap(238, Short.MAX_VALUE))
        );
        // Each row aligns its label and combo on the baseline, keeps the combo at preferred
        // height, and leaves spare vertical space to the bottom gap.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblTimeResolution)
                        .addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblUnit)
                        .addComponent(unitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(251, Short.MAX_VALUE))
        );
        setLayout(groupLayout);
        // Hiding the label and combo is enough because GroupLayout by default leaves invisible
        // components out when sizing.
        if (!this.showSpeedUnit) {
            lblUnit.setVisible(false);
            unitChooser.setVisible(false);
        } else {
            // A unit with no case here leaves the combo on its first entry, which the model
            // selects when it is built from the array.
            switch (attribute.getSpeedUnit()) {
            case METER_PER_SECOND:
                unitChooser.setSelectedIndex(0);
                break;
            case KILOMETER_PER_HOUR:
                unitChooser.setSelectedIndex(1);
                break;
            case MILES_PER_HOUR:
                unitChooser.setSelectedIndex(2);
                break;
            }
        }
        // initialize the GUI to the current values
        switch (attribute.getTimeBinSize()) {
        case MINUTES_15:
            timebinChooser.setSelectedIndex(0);
            break;
        case MINUTES_20:
            timebinChooser.setSelectedIndex(1);
            break;
        case MINUTES_30:
            timebinChooser.setSelectedIndex(2);
            break;
        case MINUTES_60:
            timebinChooser.setSelectedIndex(3);
            break;
        case ALL:
            timebinChooser.setSelectedIndex(4);
            break;
        }
    }


    @Override
    public void apply() {
        // The base panel's apply runs first; an index outside 0 to 4, such as -1 when nothing is
        // selected, matches no case and leaves the time bin size unchanged.
        super.apply();
        int index = timebinChooser.getSelectedIndex();
        switch (index) {
        case 0:
            attribute.setTimeBinSize(TimeBinSize.MINUTES_15);
            break;
        case 1:
            attribute.setTimeBinSize(TimeBinSize.MINUTES_20);
            break;
        case 2:
            attribute.setTimeBinSize(TimeBinSize.MINUTES_30);
            break;
        case 3:
            attribute.setTimeBinSize(TimeBinSize.MINUTES_60);
            break;
        case 4:
            attribute.setTimeBinSize(TimeBinSize.ALL);
            break;
        }
        if (showSpeedUnit) {
            index = unitChooser.getSelectedIndex();
            switch (index) {
            case 0:
                attribute.setSpeedUnit(SpeedUnit.METER_PER_SECOND);
                break;
            case 1:
                attribute.setSpeedUnit(SpeedUnit.KILOMETER_PER_HOUR);
                break;
            case 2:
                attribute.setSpeedUnit(SpeedUnit.MILES_PER_HOUR);
                break;
            }
        }
    }

}
