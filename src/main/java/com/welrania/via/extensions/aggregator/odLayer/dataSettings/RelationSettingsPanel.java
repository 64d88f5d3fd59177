/*
 * Lets the user edit a RelationSettings object through a Swing panel. The constructor copies its
 * filter choice, intra-zonal flag and four threshold values into a check box, a combo box and four
 * slider fields, and apply() copies the widget state back into the same object. A listener on the
 * combo box shows only the label and slider that belong to the chosen filter, so at most one
 * threshold row is visible at a time. Edits stay in the widgets and reach the settings object only
 * when apply() is called.
 */
package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.utils.swing.textfields.DecimalSliderField;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Panel with an intra-zonal check box, a relation-filter selector and one labelled slider row for
 * each threshold-based filter.
 */
public class RelationSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Shared settings object: read once in the constructor and overwritten field by field in
     * apply().
     */
    private final RelationSettings relationSettings;

    private final JCheckBox checkBoxIncludeIntraZonalRelations;

    /**
     * Items are compared by reference throughout, so the selection logic needs these exact
     * instances to be the ones added to the box.
     */
    private final JComboBox<ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter>> comboBoxFilterType;

    /**
     * One item for each RelationFilter constant, pairing display text with the constant. Both the
     * visibility listener and apply() map a selection back to its filter by identity against these
     * fields.
     */
    private final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> all;
    private final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> topRelationsAbs;
    private final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> bottomRelationsAbs;
    private final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> topRelationsRel;
    private final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> bottomRelationsRel;

    /**
     * Each slider serves one filter other than ALL. The count sliders are built from
     * relationSettings.numRelations and the share sliders from 100.
     */
    private final DecimalSliderField sliderTopRelationsAbs;
    private final DecimalSliderField sliderBottomRelationsAbs;
    private final DecimalSliderField sliderTopRelationsRel;
    private final DecimalSliderField sliderBottomRelationsRel;

    public RelationSettingsPanel(RelationSettings relationSettings) {
        this.relationSettings = relationSettings;

        final JLabel lblInputDataFormat = new JLabel("Displayed relations");
        final JLabel lblTopRelationsAbs = new JLabel("Count");
        final JLabel lblBottomRelationsAbs = new JLabel("Count");
        final JLabel lblTopRelationsRel = new JLabel("Share [%]");
        final JLabel lblBottomRelationsRel = new JLabel("Share [%]");

        checkBoxIncludeIntraZonalRelations = new JCheckBox("Include intra-zonal relations");

        comboBoxFilterType = new JComboBox<>();

        all = new ComboBoxItem<>("all", ODAggregatorDisplaySettingsData.RelationFilter.ALL);
        topRelationsAbs = new ComboBoxItem<>("top (absolute)", ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_ABS);
        bottomRelationsAbs = new ComboBoxItem<>("bottom (absolute)", ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_ABS);
        topRelationsRel = new ComboBoxItem<>("top (relative)", ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_REL);
        bottomRelationsRel = new ComboBoxItem<>("bottom (relative)", ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_REL);

        comboBoxFilterType.addItem(all);
        comboBoxFilterType.addItem(topRelationsAbs);
        comboBoxFilterType.addItem(bottomRelationsAbs);
        comboBoxFilterType.addItem(topRelationsRel);
        comboBoxFilterType.addItem(bottomRelationsRel);

        // numRelations is read only here, so the count sliders keep the relation count from
        // construction time.
        sliderTopRelationsAbs = new DecimalSliderField(0, 0, this.relationSettings.numRelations);
        sliderBottomRelationsAbs = new DecimalSliderField(0, 0, this.relationSettings.numRelations);
        // Shares are percentages, so a fixed 100 takes the place of numRelations.
        sliderTopRelationsRel = new DecimalSliderField(0, 0, 100);
        sliderBottomRelationsRel = new DecimalSliderField(0, 0, 100);

        // Registered before the initial selection below, so the setSelectedItem call there already
        // runs this listener and hides the rows that do not belong to the stored filter.
        comboBoxFilterType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hide every row first, then reveal the one for the selection. With "all"
                // selected, no threshold row remains visible.
                lblTopRelationsAbs.setVisible(false);
                lblBottomRelationsAbs.setVisible(false);
                lblTopRelationsRel.setVisible(false);
                lblBottomRelationsRel.setVisible(false);

                sliderTopRelationsAbs.setVisible(false);
                sliderBottomRelationsAbs.setVisible(false);
                sliderTopRelationsRel.setVisible(false);
                sliderBottomRelationsRel.setVisible(false);

                // getSelectedItem returns one of the five item instances, so reference comparison
                // picks the row. For example, choosing "bottom (relative)" shows only the share
                // label and slider in the last row.
                final Object selectedItem = comboBoxFilterType.getSelectedItem();
                if (selectedItem == topRelationsAbs) {
                    lblTopRelationsAbs.setVisible(true);
                    sliderTopRelationsAbs.setVisible(true);
                } else if (selectedItem == bottomRelationsAbs) {
                    lblBottomRelationsAbs.setVisible(true);
                    sliderBottomRelationsAbs.setVisible(true);
                } else if (selectedItem == topRelationsRel) {
                    lblTopRelationsRel.setVisible(true);
                    sliderTopRelationsRel.setVisible(true);
                } else if (selectedItem == bottomRelationsRel) {
                    lblBottomRelationsRel.setVisible(true);
                    sliderBottomRelationsRel.setVisible(true);
                }
            }
        });

        // init
        checkBoxIncludeIntraZonalRelations.setSelected(this.relationSettings.includeIntraZonalRelations);

        // JComboBox.setSelectedItem fires an action event even when the item is already selected.
        // That is why "all", which the box selects automatically as the first item added, still
        // triggers the listener. If relationFilter matches none of the constants, no item is set,
        // "all" stays selected and the listener does not run here.
        if (this.relationSettings.relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.ALL) {
            comboBoxFilterType.setSelectedItem(all);
        } else if (this.relationSettings.relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_ABS) {
            comboBoxFilterType.setSelectedItem(topRelationsAbs);
        } else if (this.relationSettings.relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_ABS) {
            comboBoxFilterType.setSelectedItem(bottomRelationsAbs);
        } else if (this.relationSettings.relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_REL) {
            comboBoxFilterType.setSelectedItem(topRelationsRel);
        } else if (this.relationSettings.relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_REL) {
            comboBoxFilterType.setSelectedItem(bottomRelationsRel);
        }

        // All four sliders are loaded whatever the filter, so hidden ones keep their stored values
        // and show them again when their filter is chosen.
        sliderTopRelationsAbs.setValue(this.relationSettings.topRelationsAbsValue);
        sliderBottomRelationsAbs.setValue(this.relationSettings.bottomRelationsAbsValue);
        sliderTopRelationsRel.setValue(this.relationSettings.topRelationsRelValue);
        sliderBottomRelationsRel.setValue(this.relationSettings.bottomRelationsRelValue);

        // GroupLayout by default leaves invisible components out of the layout. Hidden slider rows
        // therefore take no space, and the visible one sits directly under the combo box.
        GroupLayout groupLayout = new GroupLayout(this);
        // Two columns: labels on the left, and on the right the combo box and sliders at a
        // preferred width of 200 that may grow. The check box spans both columns.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addComponent(checkBoxIncludeIntraZonalRelations, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(lblInputDataFormat).addComponent(lblTopRelationsAbs).addComponent(lblBottomRelationsAbs).addComponent(lblTopRelationsRel).addComponent(lblBottomRelationsRel)
                        ).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addComponent(comboBoxFilterType, 0, 200, Short.MAX_VALUE).addComponent(sliderTopRelationsAbs, 0, 200, Short.MAX_VALUE).addComponent(sliderBottomRelationsAbs, 0, 200, Short.MAX_VALUE).addComponent(sliderTopRelationsRel, 0, 200, Short.MAX_VALUE).addComponent(sliderBottomRelationsRel, 0, 200, Short.MAX_VALUE)
                        )))));
        // Rows stack top to bottom: check box, filter selector, then the four threshold rows, with
        // each label baseline-aligned to its control.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(checkBoxIncludeIntraZonalRelations).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblInputDataFormat).addComponent(comboBoxFilterType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblTopRelationsAbs).addComponent(sliderTopRelationsAbs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblBottomRelationsAbs).addComponent(sliderBottomRelationsAbs, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblTopRelationsRel).addComponent(sliderTopRelationsRel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblBottomRelationsRel).addComponent(sliderBottomRelationsRel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
        setLayout(groupLayout);
    }


    /**
     * Writes the widget state back into relationSettings. The method is package-private, so code
     * in this package decides when edits take effect.
     */
    void apply() {

        this.relationSettings.includeIntraZonalRelations = checkBoxIncludeIntraZonalRelations.isSelected();

        // The cast holds because only ComboBoxItem instances are ever added to the box.
        @SuppressWarnings("unchecked")
        final ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter> comboBoxItem = (ComboBoxItem<ODAggregatorDisplaySettingsData.RelationFilter>) comboBoxFilterType.getSelectedItem();
        // If nothing is selected, the item is null, no branch matches and relationFilter keeps its
        // previous value.
        if (comboBoxItem == all) {
            this.relationSettings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.ALL;
        } else if (comboBoxItem == topRelationsAbs) {
            this.relationSettings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_ABS;
        } else if (comboBoxItem == bottomRelationsAbs) {
            this.relationSettings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_ABS;
        } else if (comboBoxItem == topRelationsRel) {
            this.relationSettings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_REL;
        } else if (comboBoxItem == bottomRelationsRel) {
            this.relationSettings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.BOTTOM_RELATIONS_REL;
        }

        // Every threshold is written back, including those of hidden sliders. Switching filters
        // and applying therefore keeps the other filters' values, e.g. a top count of 10 survives
        // a change to "bottom (relative)".
        this.relationSettings.topRelationsAbsValue = sliderTopRelationsAbs.getValue();
        this.relationSettings.bottomRelationsAbsValue = sliderBottomRelationsAbs.getValue();
        this.relationSettings.topRelationsRelValue = sliderTopRelationsRel.getValue();
        this.relationSettings.bottomRelationsRelValue = sliderBottomRelationsRel.getValue();
    }

    /**
     * Pairs display text with a value. There is no equals override, so equality is identity, which
     * the reference comparisons above and JComboBox's own selection checks rely on.
     */
    private static class ComboBoxItem<E> {
        String text;
        final E e;

        public ComboBoxItem(String text, E e) {
            super();
            this.text = text;
            this.e = e;
        }

        /**
         * The default combo box renderer shows this string, e.g. "top (absolute)", rather than the
         * enum constant's name.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
