/*
 * A modal dialog advertising the full version, shown at most once every ten days. showIfNeeded
 * reads the last-shown time in milliseconds from the preferences and stores the current time
 * before deciding anything else. A negative stored value counts as "never recorded": that call
 * only records the time and shows nothing. Later calls build and show the dialog once ten or more
 * days have passed since the stored time.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.utils.DesktopIntegrationUtils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

public class UpgradeHint extends JDialog {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Private, so instances come only from showIfNeeded.
	 */
	private UpgradeHint() {
		setModal(true);
		setSize(450, 300);
		// Blocks input to every window of the application while open, so setVisible(true) in
		// showIfNeeded does not return until the dialog is hidden.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		setTitle("Via can do more!");
		setIconImages(ViaResource.getWindowIcons());
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog, which ends the blocking setVisible call.
				setVisible(false);
			}
		});
		
		JButton btnMoreInformation = new JButton("More Information\u2026");
		btnMoreInformation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the product page in the system browser and leaves the dialog open.
				DesktopIntegrationUtils.openUrlInBrowser("https://www.vendor.example/product");
			}
		});
		
		JTextArea txtrInfo = new JTextArea();
		// Read-only, transparent and word-wrapped, so the text reads like a label and wraps to the
		// dialog's width.
		txtrInfo.setEditable(false);
		txtrInfo.setOpaque(false);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setLineWrap(true);
		txtrInfo.setText("You are using the free version of Via.\r\n"
				+"\r\n"
				+"The full version of Via is not limited to 500 agents and can be extended with plugins:\r\n" 
				+"- visualize and analyze transit lines,\r\n" 
				+"- record movies,\r\n" 
				+"- do sophisticated traffic counts analyses,\r\n" 
				+"- powerful custom visualization and animation of xy data,\r\n" 
				+"- and much more.\r\n" 
				+"\r\n" 
				+"Do more with the full version of Via and matching plugins!");
		// The text area takes all spare width and height. Below it, More Information sits at the
		// left and Close is pushed to the right by a gap that can grow.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(txtrInfo, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnMoreInformation)
							.addPreferredGap(ComponentPlacement.RELATED, 193, Short.MAX_VALUE)
							.addComponent(btnClose)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(txtrInfo, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnClose)
						.addComponent(btnMoreInformation))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
	}

	/**
	 * Checks if the upgrade hint should be shown and shows it when appropriate.
	 * @param prefs {@link Preferences} are used to remember when this happened
	 * previously.
	 */
	public static void showIfNeeded(Preferences prefs) {
		long last = prefs.getLastUpgradeHint();
		long now = System.currentTimeMillis();
		
		// On the first run the time is stored without showing anything, so the hint can appear ten
		// days later at the earliest.
		if (last < 0) {
			// first time
			prefs.setLastUpgradeHint(now);
		} else {
			// Milliseconds per day: 86,400,000.
			long day = 24*60*60*1000;
			long diff = now - last;
			// For example, 9.5 days after the stored time the difference is below 864,000,000, so
			// nothing happens. At 10 days the dialog is shown. A stored time in the future gives a
			// negative difference, so nothing is shown.
			if (diff >= 10*day) {
				// The new time is saved before showing because setVisible blocks until the dialog
				// closes.
				prefs.setLastUpgradeHint(now);
				
				UpgradeHint uh = new UpgradeHint();
				uh.pack();
				// pack() sizes the dialog to its preferred size, so the fixed 450x300 size is set
				// again afterwards.
				uh.setSize(450, 300);
				SwingUtils.centerFrameOnScreen(uh);
				uh.setVisible(true);
			}
		}
		
	}
}
