/*
 * Lets the user pick a time resolution and a multiplicator for a dynamic link volume attribute,
 * and writes both back to it on apply. The constructor fills a five-entry combo box and lays out
 * the controls with GroupLayout. It then hooks up an info label that follows the choice and
 * preselects the entry for the attribute's current TimeBinSize. apply() maps the selected index
 * back to a TimeBinSize, so the combo entries and both switches must stay in the same order.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributes.Attribute;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

class TimeBinSizeSettingsPanel extends Attribute.AttributePanel {

    /**
     * Shown when "all" is selected: values are then plain counts, not a rate.
     */
    private static final String TEXT_TOTAL = "Values represent total number of vehicles.";
    /**
     * Shown for the four minute-based bins, and also the initial label text.
     */
    private static final String TEXT_PER_HOUR = "Values are scaled to vehicles per hour.";

    private final DecimalField txtMultiplicator;
    private final JComboBox<String> timebinChooser;
    private final JLabel lblInfo;

    /**
     * Target of apply(); its current bin size and multiplicator also seed the controls.
     */
    private final DynamicLinkVolumeAttribute attribute;

    TimeBinSizeSettingsPanel(DynamicLinkVolumeAttribute attribute) {

        this.attribute = attribute;

        JLabel lblTimeResolution = new JLabel("Time Resolution:");

        timebinChooser = new JComboBox<>();
        // Entry positions are the contract with both switches: 0..3 are the 15/20/30/60 minute
        // bins and 4 is ALL. Inserting or reordering entries silently remaps every stored choice.
        timebinChooser.setModel(new DefaultComboBoxModel<>(new String[] {"15 min", "20 min", "30 min", "60 min", "all"}));

        JLabel lblMultiplicator = new JLabel("Multiplicator:");

        // Starts from the attribute's current multiplicator, so reopening the panel shows the
        // value last applied.
        txtMultiplicator = new DecimalField(attribute.getMultiplicator(), 5);

        lblInfo = new JLabel(TEXT_PER_HOUR);
        lblInfo.setFont(UIManager.getFont("ToolTip.font"));

        // @formatter:off
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(lblTimeResolution)
                        .addComponent(lblMultiplicator))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(txtMultiplicator, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                        .addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(0, Short.MAX_VALUE))
                .addComponent(lblInfo, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblTimeResolution)
                        .addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(lblMultiplicator)
                        .addComponent(txtMultiplicator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lblInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(0, Short.MAX_VALUE))
        );
        // @formatter:on

        setLayout(groupLayout);

        // Index 4 is "all", which switches the hint to totals; every other index shows the
        // per-hour hint.
        timebinChooser.addActionListener(e -> lblInfo.setText(timebinChooser.getSelectedIndex() == 4 ? TEXT_TOTAL : TEXT_PER_HOUR));

        // Runs after the listener is registered, because JComboBox fires an action event on
        // setSelectedIndex, so the label matches the preselected entry. For example, ALL selects
        // index 4 and the label reads the totals text.
        switch (attribute.getTimeBinSize()) {
            case MINUTES_15: timebinChooser.setSelectedIndex(0); break;
            case MINUTES_20: timebinChooser.setSelectedIndex(1); break;
            case MINUTES_30: timebinChooser.setSelectedIndex(2); break;
            case MINUTES_60: timebinChooser.setSelectedIndex(3); break;
            case ALL: timebinChooser.setSelectedIndex(4);break;
            // Any other size leaves the model's default selection, the first entry ("15 min").
            default:
        }
    }

    @Override
    public void apply() {

        // The base panel's apply runs before this panel writes its own values.
        super.apply();

        // -1 when nothing is selected.
        final int index = timebinChooser.getSelectedIndex();

        switch (index) {
            case 0: attribute.setTimeBinSize(TimeBinSize.MINUTES_15); break;
            case 1: attribute.setTimeBinSize(TimeBinSize.MINUTES_20); break;
            case 2: attribute.setTimeBinSize(TimeBinSize.MINUTES_30); break;
            case 3: attribute.setTimeBinSize(TimeBinSize.MINUTES_60); break;
            case 4: attribute.setTimeBinSize(TimeBinSize.ALL); break;
            // An index outside 0..4 leaves the attribute's bin size unchanged.
            default:
        }

        // Written on every apply, whether or not the bin size changed.
        attribute.setMultiplicator(txtMultiplicator.getValue());
    }
}
