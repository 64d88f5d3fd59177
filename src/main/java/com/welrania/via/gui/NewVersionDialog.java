/*
 * Shows an update notice with the installed and newest version, an icon and three choices. Ignore
 * Update stores latestBuildId through prefs.setIgnoredUpdate and hides the dialog, handleOk opens
 * downloadUrl in the browser and then hides it, and handleCancel only hides it. The download and
 * remind buttons are registered with setOkButton and setCancelButton.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.utils.DesktopIntegrationUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

/**
 * Dialog to notify user of new version of Via.
 */
public class NewVersionDialog extends EscapeDialog {
	private static final long serialVersionUID = 1L;
	private JButton btnIgnoreUpdate;
	private JButton btnRemindMeLater;
	private JButton btnGoToDownload;
	private final String downloadUrl;
	private JLabel lblIcon;

	/**
	 * Ignore Update records latestBuildId, not a version string; installedVersion and
	 * latestVersion appear only in the labels.
	 */
	public NewVersionDialog(String installedVersion, final String latestVersion, long latestBuildId, String downloadUrl, final Preferences prefs) {
		this.downloadUrl = downloadUrl;
		
		setTitle("Update available");
		JLabel lblThereIsA = new JLabel("There is a new version of Via available!");
		Font smallFont = UIManager.getFont("ToolTip.font");
		JLabel lblYouCurrentlyHave = new JLabel("You currently have version " + installedVersion);
		lblYouCurrentlyHave.setFont(smallFont);
		
		btnGoToDownload = new JButton("Go to Download Page");
		btnRemindMeLater = new JButton("Remind me later");
		btnIgnoreUpdate = new JButton("Ignore Update");
		JLabel lblTheNewestVersion = new JLabel("The newest version is " + latestVersion);
		lblTheNewestVersion.setFont(smallFont);

		lblIcon = new JLabel(ViaResource.getIcon("images/icons/via64.png"));

		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Two rows share the width: the buttons, pushed right by a growing leading gap of at least
		// 7 pixels, and the icon with its labels, followed by a trailing gap of at least 150
		// pixels that widens the packed dialog.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(7, Short.MAX_VALUE)
					.addComponent(btnIgnoreUpdate)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnRemindMeLater)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnGoToDownload)
					.addContainerGap())
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblIcon, 64, 64, 64)
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblThereIsA)
						.addComponent(lblTheNewestVersion)
						.addComponent(lblYouCurrentlyHave))
					.addContainerGap(150, Short.MAX_VALUE))
		);
		// The growable 20-pixel gap keeps the buttons at the bottom, below the taller of the icon
		// and the label stack.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblThereIsA)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(lblYouCurrentlyHave)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblTheNewestVersion))
						.addComponent(lblIcon, 64, 64, 64))
					.addPreferredGap(ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnGoToDownload)
						.addComponent(btnRemindMeLater)
						.addComponent(btnIgnoreUpdate))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		
		setOkButton(btnGoToDownload);
		setCancelButton(btnRemindMeLater);
		btnIgnoreUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The build id is stored before hiding, so the preference holds the build that the
				// user chose to skip.
				prefs.setIgnoredUpdate(latestBuildId);
				setVisible(false);
			}
		});

		// pack sets the final size from the layout, which centering needs, so it must come first.
		pack();
		SwingUtils.centerFrameOnScreen(this);
	}

	public void handleOk() {
		DesktopIntegrationUtils.openUrlInBrowser(downloadUrl);
		setVisible(false);
	}

	public void handleCancel() {
		setVisible(false);
	}

}
