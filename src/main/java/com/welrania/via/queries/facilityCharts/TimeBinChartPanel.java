package com.welrania.via.queries.facilityCharts;

import com.welrania.via.gui.chartInfoWindow.ChartAndDataPanel;

import java.util.function.IntConsumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * The chart and data tabs of a facility analysis, with a chooser for the time bin size above
 * them.
 */
public class TimeBinChartPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Bin sizes in minutes, in the order of the chooser's entries.
	 */
	private static final int[] BIN_MINUTES = { 5, 10, 15, 30, 60 };

	/**
	 * @param timeBinSizeSetter receives the chosen bin size in seconds
	 */
	public TimeBinChartPanel(ChartAndDataPanel chartAndDataPanel, IntConsumer timeBinSizeSetter) {
		// Not opaque, so the parent's background shows through behind the chooser and tabs.
		setOpaque(false);
		chartAndDataPanel.setOpaque(false);

		JLabel lblTimeBin = new JLabel("Time bin size:");
		// Entry i stands for BIN_MINUTES[i] minutes, and the listener multiplies by 60; "30 min"
		// sends 1800 s. These labels and BIN_MINUTES must change together.
		JComboBox<String> timeBinChooser = new JComboBox<>(new DefaultComboBoxModel<>(
				new String[] { "5 min", "10 min", "15 min", "30 min", "60 min" }));
		// 15 minutes, the analyses' own start value.
		timeBinChooser.setSelectedIndex(2);
		// Added after the selection above, so only the user's choice redraws the chart.
		timeBinChooser.addActionListener(
				e -> timeBinSizeSetter.accept(BIN_MINUTES[timeBinChooser.getSelectedIndex()] * 60));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblTimeBin)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(timeBinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addComponent(chartAndDataPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
					.addComponent(lblTimeBin)
					.addComponent(timeBinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(chartAndDataPanel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
		);
		setLayout(groupLayout);
	}
}
