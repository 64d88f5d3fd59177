/*
 * Settings panel with a slider from 0 to 24 for choosing the hour, and a label showing the chosen
 * interval. Here the slider only updates the label. LogLogAnalysis adds its own listener to the
 * same slider to redraw the plot, which is why the slider is package-visible.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogLogSettings extends JPanel {
    JSlider slider = new JSlider();
    private JLabel lblHour;

    /**
     * Create the panel.
     */
    public LogLogSettings() {
        // 24 is the whole-day setting, shown as 00-24.
        slider.setValue(24);
        slider.setPaintTicks(true);
        slider.setMaximum(24);
        // Tick spacing 1 with snapping limits the slider to whole hours.
        slider.setMajorTickSpacing(1);
        slider.setSnapToTicks(true);

        JLabel lblSelectHour = new JLabel("Select hour:");

        lblHour = new JLabel("00-24");
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                groupLayout.createSequentialGroup().addComponent(lblSelectHour).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(slider, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblHour, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)));
        groupLayout.setVerticalGroup(groupLayout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout
                        .createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(lblSelectHour).addComponent(lblHour).addComponent(slider, GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
        setLayout(groupLayout);

        slider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                int val = slider.getValue();
                if (val == 24) {
                    lblHour.setText("00-24");
                } else {
                    // Both numbers are padded to two digits, so 9 shows as 09-10 and 13 as 13-14.
                    lblHour.setText((val < 10 ? "0" : "") + val + "-" + (val < 9 ? "0" : "") + (val + 1));
                }
            }

        });
    }

}
