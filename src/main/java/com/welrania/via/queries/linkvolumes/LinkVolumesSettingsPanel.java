/*
 * Settings row for one link volume analysis: a combo box chooses the bin size and a decimal field
 * sets the scale factor. The constructor lays out both controls and their labels in one row.
 * setupComponents then shows the analysis's current values and adds listeners that pass every
 * change straight to the analysis setters, each of which recomputes the table and chart.
 */
package com.welrania.via.queries.linkvolumes;

import com.welrania.utils.swing.textfields.DecimalField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

class LinkVolumesSettingsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    private final LinkVolumesAnalysis analysis;
    
    private DecimalField txtFactor;
    private JComboBox<String> comboBox;
    
    public LinkVolumesSettingsPanel(LinkVolumesAnalysis analysis) {
        this.analysis = analysis;

        JLabel lblAggregateTo = new JLabel("Aggregate to");

        comboBox = new JComboBox<String>();
        // The order of these labels must match the minute values in the listener's array, index
        // for index.
        comboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"5 minutes", "10 minutes", "15 minutes", "20 minutes", "30 minutes", "1 hour"}));

        // Starts from the analysis's scale factor, which comes from the last value set in any
        // analysis.
        txtFactor = new DecimalField(analysis.getScaleFactor(), 5);

        JLabel lblScaleFactor = new JLabel("Scale Factor:");

        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblAggregateTo)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE)
                    .addComponent(lblScaleFactor)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(txtFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblAggregateTo)
                        .addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txtFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblScaleFactor))
                    .addContainerGap())
        );
        setLayout(groupLayout);
        
        setupComponents();
    }
    
    private void setupComponents() {
        // The selection is made before any listener is added, so showing the initial value does
        // not trigger a recompute.
        int minutes = analysis.getTimeBinSizeInMinutes();
        // Rounds the current bin size up to the nearest listed choice: 12 selects "15 minutes" and
        // anything above 30 selects "1 hour". The analysis keeps its own value until the user
        // picks one.
        if (minutes <= 5)
            comboBox.setSelectedIndex(0);
        else if (minutes <= 10)
            comboBox.setSelectedIndex(1);
        else if (minutes <= 15)
            comboBox.setSelectedIndex(2);
        else if (minutes <= 20)
            comboBox.setSelectedIndex(3);
        else if (minutes <= 30)
            comboBox.setSelectedIndex(4);
        else
            comboBox.setSelectedIndex(5);
        // handle combo box events
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int idx = comboBox.getSelectedIndex();
                // Maps the chosen index to minutes; for example, index 5 gives 60.
                int minutes = new int[] { 5, 10, 15, 20, 30, 60 } [idx];
                analysis.setTimeBinSizeInMinutes(minutes);
            }
        });

        // handle factor text field events
        txtFactor.addValueChangedListener(new DecimalField.ValueChangedListener() {
            @Override
            public void valueChanged(double oldValue, double newValue) {
                // Every change of the field's value becomes the new scale factor and is applied at
                // once.
                analysis.setScaleFactor(newValue);
            }
        });        
    }
}
