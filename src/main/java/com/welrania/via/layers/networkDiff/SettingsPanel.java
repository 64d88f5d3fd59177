package com.welrania.via.layers.networkDiff;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.icons.DefaultViaIcons;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Toolbar panel of the difference network layer with the button that opens its setup dialog.
 */
class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Built on the first click and reused, as the dialog only hides itself on OK and Cancel.
	 */
	private SetupDialog dialog = null;

	public SettingsPanel(final ViaModel model, final NetworkDiffLayer layer) {
		setOpaque(false);

		JIconButton btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
		btnSetup.setToolTipText("Setup Difference Network");
		// showDialog fills the dialog from the layer's current settings and the network layers the
		// model holds now.
		btnSetup.addActionListener(e -> {
			if (dialog == null) {
				dialog = new SetupDialog(layer);
			}
			dialog.showDialog(model);
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addPreferredGap(ComponentPlacement.RELATED, 1, Short.MAX_VALUE)
					.addComponent(btnSetup)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnSetup)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}
}
