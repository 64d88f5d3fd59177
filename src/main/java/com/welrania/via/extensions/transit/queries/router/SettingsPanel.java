package com.welrania.via.extensions.transit.queries.router;

import com.welrania.mistam.pt.analysis.raptor.RaptorParameters;
import com.welrania.utils.swing.textfields.DecimalField;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

/**
 * Settings of the transit router query: the transfer penalty, and a note shown while the router is
 * being built.
 */
class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final DecimalField transferPenaltyField;
	private final JLabel lblInitializing;

	/**
	 * Create the panel. The transfer penalty starts at the router's own default.
	 */
	public SettingsPanel() {
		JLabel lblTransferPenalty = new JLabel("Transfer penalty [s]:");
		transferPenaltyField = new DecimalField(new RaptorParameters().getTransferPenalty(), 7);
		lblTransferPenalty.setLabelFor(transferPenaltyField);

		lblInitializing = new JLabel("Initializing transit router…");
		lblInitializing.setVisible(false);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblTransferPenalty)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(transferPenaltyField, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
						.addComponent(lblInitializing))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTransferPenalty)
						.addComponent(transferPenaltyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblInitializing)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	/**
	 * Seconds added per transfer when the router compares connections.
	 */
	double getTransferPenalty() {
		return transferPenaltyField.getValue();
	}

	/**
	 * May be called from any thread; the label is changed on the event dispatch thread.
	 */
	void showInitializing() {
		SwingUtilities.invokeLater(() -> lblInitializing.setVisible(true));
	}

	void hideInitializing() {
		SwingUtilities.invokeLater(() -> lblInitializing.setVisible(false));
	}

}
