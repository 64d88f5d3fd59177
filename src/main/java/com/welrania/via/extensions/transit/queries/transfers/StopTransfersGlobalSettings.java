/*
 * Settings panel above the transfers window that turns user input into recomputations of a
 * StopTransfers. The slider, both check boxes, the multiplicator field and the two group-provider
 * setters all trigger the same SingleThreadUpdater. Its task passes the current values to setRange
 * and then refreshes the lines panel. The lines panel receives the live grouping, colour and
 * active-state maps of the StopTransfers, so edits there take effect on the next run. Buttons open
 * a popup of analysed stops, a reusable lines dialog and a dialog for creating an agent group.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.utils.swing.SPopup;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.TimeRangeSlider;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * GUI panel shown on the top of the info window containing all global settings.
 */
class StopTransfersGlobalSettings extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int TIMESTEPS_PER_HOUR = 12;
	/**
	 * 3600 / 12 = 300, so the slider moves in five-minute steps.
	 */
	private static final int TIME_RESOLUTION = 3600 / TIMESTEPS_PER_HOUR;

	private final StopTransfers transfers;
	private TimeRangeSlider slider;
	private final SingleThreadUpdater updater;
	private final JCheckBox showPercentages;
	private final JCheckBox showNumbers;
	private final DecimalField multiplicatorField;
	private final JButton btnNearbyStops;
	private final JButton btnLines;
	private final JButton btnIdSet;
	private SPopup lastPopup = null;
	private ShownLinesPanel linesPanel = null;

	private JDialog linesDialog = null;

	private StopTransfersData.GroupProvider inGroupProvider = (line, route) -> line.toString();
	private StopTransfersData.GroupProvider outGroupProvider = (line, route) -> line.toString();

	StopTransfersGlobalSettings(ViaModel model, StopTransfers transfers) {
		this.transfers = transfers;
		double maxDepTime = transfers.getMaxTime();
		// With the fixed maximum of 86400 seconds this gives 24. Shorter maxima are raised to a
		// full day, so the slider spans at least 0 to 86400.
		int lastHour = (int) Math.ceil(maxDepTime / 3600.0);
		if (lastHour < 24) {
			lastHour = 24;
		}
		slider = new TimeRangeSlider(0.0, lastHour * 3600, TIME_RESOLUTION);

		JLabel lblMultiplicator = new JLabel("Multiplicator:");
		multiplicatorField = new DecimalField(1.0, 7);

		showNumbers = new JCheckBox("Show Numbers in Chart");
		showPercentages = new JCheckBox("Show Percentages in Table");

		btnNearbyStops = new JButton("Analyzed Stops…");
		btnLines = new JButton("Lines…");
		btnIdSet = new JButton("Create Agent Group…");

		// From top to bottom the rows are the three buttons, then the check boxes with the
		// multiplicator field pushed right, then the full-width slider.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
				Alignment.TRAILING,
				groupLayout.createSequentialGroup().addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(slider, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(btnNearbyStops)
										.addComponent(btnLines)
										.addComponent(btnIdSet)
										.addGap(0, 10, Short.MAX_VALUE)
								)
								.addGroup(groupLayout.createSequentialGroup()
										.addComponent(showNumbers)
										.addComponent(showPercentages)
										.addGap(0, 10, Short.MAX_VALUE)
										.addComponent(lblMultiplicator)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(multiplicatorField, GroupLayout.PREFERRED_SIZE, 102,
												GroupLayout.PREFERRED_SIZE))
								)
								.addContainerGap()));

		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
						groupLayout.createSequentialGroup().addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(btnNearbyStops, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnLines, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(btnIdSet, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(showNumbers, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(showPercentages, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(lblMultiplicator)
										.addComponent(multiplicatorField, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addContainerGap()
				));
		setLayout(groupLayout);

		// recomputes the transfer data with the current settings
		updater = new SingleThreadUpdater(() -> {
			// Slider values are truncated to whole seconds. linesPanel is only assigned in
			// setupComponents, so this task must not run before that method has finished.
			transfers.setRange((int) slider.getLowValue(), (int) slider.getHighValue(), multiplicatorField.getValue(),
					showPercentages.isSelected(), showNumbers.isSelected(), inGroupProvider, outGroupProvider);
			linesPanel.updateTableEntries();
		});
		setupComponents(model, transfers);
	}

	private void setupComponents(ViaModel model, StopTransfers transfers) {
		slider.addChangeListener(e -> updater.callRunnable());
		showPercentages.addActionListener(e -> updater.callRunnable());
		showNumbers.addActionListener(e -> updater.callRunnable());
		multiplicatorField.addValueChangedListener((v, v1) -> updater.callRunnable());

		NearbyStopsPanel nearbyStopsPanel = new NearbyStopsPanel(updater, this.transfers.getTransitScheduleLayer(),
				this.transfers.getStops());
		// lastPopup is shared with the lines button, so while the stops popup is open neither
		// button opens anything. The single NearbyStopsPanel is reused in each new popup.
		btnNearbyStops.addActionListener(e -> {
			if (lastPopup != null && lastPopup.isVisible()) {
				// don't open multiple popups at the same time
				return;
			}
			SPopup popup = new SPopup(btnNearbyStops, nearbyStopsPanel);
			popup.showPopup();
			lastPopup = popup;
		});

		linesPanel = new ShownLinesPanel(this.transfers.getTransitScheduleLayer(), updater,
				this.transfers.getGroupingMap(), this.transfers.getColors(),
				this.transfers.getActiveStates(),
				this::setInGroupProvider, this::setOutGroupProvider);
		btnLines.addActionListener(e -> {
			if (lastPopup != null && lastPopup.isVisible()) {
				// don't open multiple popups at the same time
				return;
			}
			// The dialog is built on the first click only, and later clicks show it again and
			// bring it to the front, keeping the panel's state.
			if (linesDialog == null) {
				linesDialog = new JDialog();
				linesDialog.getContentPane().add(linesPanel);
				linesDialog.pack();
			}
			linesDialog.setVisible(true);
			linesDialog.toFront();
		});

		btnIdSet.addActionListener(e -> {
			// A new dialog and action are created on each click.
			TransferringPassengersIdSetDialog dlg = new TransferringPassengersIdSetDialog(model, new TransferringPassengersIdSetAction(model, transfers.getTransitScheduleLayer().getScenario()));
			dlg.setup(transfers);
			dlg.setVisible(true);
		});
	}

	/**
	 * Replaces how arriving legs are grouped and triggers a recompute. ShownLinesPanel calls this
	 * through the method reference passed in setupComponents.
	 */
	void setInGroupProvider(StopTransfersData.GroupProvider groupProvider) {
		inGroupProvider = groupProvider;
		updater.callRunnable();
	}

	/**
	 * Does the same for departing legs.
	 */
	void setOutGroupProvider(StopTransfersData.GroupProvider groupProvider) {
		outGroupProvider = groupProvider;
		updater.callRunnable();
	}

}
