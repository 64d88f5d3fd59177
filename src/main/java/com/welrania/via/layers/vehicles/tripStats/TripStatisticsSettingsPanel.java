/*
 * Holds three type checkboxes above a row of per-mode checkboxes, all editing the Settings shared
 * with the chart. Each listener first writes the new checkbox state into Settings, then asks the
 * chart to redraw, so fillChart sees the new value. The mode boxes and the initial shownModes come
 * from setup, which the chart calls once with its Data after building this panel.
 */
package com.welrania.via.layers.vehicles.tripStats;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/** Provides settings panel to choose which data to show in the chart. */
class TripStatisticsSettingsPanel extends JPanel {
	/** The chart settings edited by this panel. */
	private final Settings settings;
	
	/** Reference to the charts provider. */
	private final TripStatisticsChart chart;
	
	/** Panel that holds the checkboxes for the modes. */
	private final JPanel modesPanel;

	/** Creates a new panel. Listeners for the components of the panel should be included here. */
	public TripStatisticsSettingsPanel(TripStatisticsChart chart) {
		this.chart = chart;
		// This is the same Settings object the chart reads, so changes made here take effect on
		// the next redraw without copying.
		this.settings = chart.settings;

		final JCheckBox chckbxDepartures = new JCheckBox("Departures");
		// The initial checkbox states match the Settings defaults: departures on, arrivals and en
		// route off.
		chckbxDepartures.setSelected(true);
		final JCheckBox chckbxArrivals = new JCheckBox("Arrivals");
		final JCheckBox chckbxEnRoute = new JCheckBox("En Route");
		modesPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) modesPanel.getLayout();
		// Mode checkboxes flow from the leading edge and wrap when the panel is narrow.
		flowLayout.setAlignment(FlowLayout.LEADING);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxDepartures)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(chckbxArrivals)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(chckbxEnRoute)
					.addContainerGap(0, Short.MAX_VALUE))
				.addComponent(modesPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(chckbxDepartures)
						.addComponent(chckbxArrivals)
						.addComponent(chckbxEnRoute))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(modesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
		
		// Each listener writes its flag before calling settingsChanged; reversing the order would
		// redraw with the old value.
		chckbxDepartures.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settings.showDepartures = chckbxDepartures.isSelected();
				TripStatisticsSettingsPanel.this.chart.settingsChanged();
			}
		});
		chckbxArrivals.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settings.showArrivals = chckbxArrivals.isSelected();
				TripStatisticsSettingsPanel.this.chart.settingsChanged();
			}
		});
		chckbxEnRoute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settings.showEnRoute = chckbxEnRoute.isSelected();
				TripStatisticsSettingsPanel.this.chart.settingsChanged();
			}
		});
	}

	/** Sets up the checkbox list by creating a button for each mode found in data. */
	void setup(Data data) {
		// Boxes are created in the sorted order of data.modes, the same order the chart uses for
		// its series.
		for(final String mode:data.modes) {
			final JCheckBox chckbx = new JCheckBox(mode);
			modesPanel.add(chckbx);
			final String fmode = mode;
			chckbx.setSelected(true);
			// Every mode starts checked and shown, so the first chart includes every mode.
			settings.shownModes.add(fmode); // add all modes initially
			chckbx.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Unchecking removes the mode from the shared set, so fillChart skips its
					// series. Re-adding a mode already present has no effect.
					if(chckbx.isSelected()) settings.shownModes.add(fmode);
					else settings.shownModes.remove(fmode);
					TripStatisticsSettingsPanel.this.chart.settingsChanged();
				}
			});
		}
	}

}
