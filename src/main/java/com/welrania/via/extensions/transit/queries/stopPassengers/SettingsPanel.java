/*
 * Control strip for the stop passengers view, with an Aggregate checkbox and a time bin chooser.
 * Any change to either control calls update on the given StopPassengers. The current choices are
 * exposed through isAggregate and getTimeBin.
 */
package com.welrania.via.extensions.transit.queries.stopPassengers;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SettingsPanel extends JPanel {

    private final JCheckBox chckbxAggregate = new JCheckBox("Aggregate");

    private final JComboBox<TimeBin> timebinChooser = new JComboBox<>();

    public SettingsPanel(StopPassengers passengers) {
        super(new FlowLayout());

        timebinChooser.addItem(new TimeBin(900, "15 minutes"));
        timebinChooser.addItem(new TimeBin(1200, "20 minutes"));
        timebinChooser.addItem(new TimeBin(1800, "30 minutes"));
        timebinChooser.addItem(new TimeBin(3600, "60 minutes"));
        // The bin chooser stays disabled until aggregation is ticked, and ticking toggles it.
        timebinChooser.setEnabled(false);
        chckbxAggregate.addActionListener(e -> timebinChooser.setEnabled(chckbxAggregate.isSelected()));
        chckbxAggregate.addActionListener(e -> passengers.update());
        timebinChooser.addActionListener(e -> passengers.update());

        add(chckbxAggregate);
        add(timebinChooser);
    }

    public boolean isAggregate() {
        return chckbxAggregate.isSelected();
    }

    public TimeBin getTimeBin() {
        // Only TimeBin items are ever added, so the cast holds. The first item added, 900 seconds,
        // is selected by default.
        return (TimeBin) timebinChooser.getSelectedItem();
    }

    /**
     * Pairs a bin length in seconds with a label. toString returns the label, which is what the
     * combo box displays.
     */
    static class TimeBin {
        final int seconds;
        private final String name;

        TimeBin(int seconds, String name) {
            this.seconds = seconds;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
