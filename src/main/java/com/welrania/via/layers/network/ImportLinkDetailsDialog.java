/*
 * Dialog that lets the user pick, from a given list of attribute names, which attribute holds the
 * link ID and which holds the link details. The constructor fills both combo boxes with the same
 * names in order and preselects a guess for each. Once the dialog is hidden, callers read the two
 * getters: they hold the selections after Import and null after Cancel or if no button was
 * pressed. Only Import saves the window position, under WINDOW_ID, which the next dialog uses to
 * restore its location.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.gui.WindowPosition;

import java.util.Locale;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ImportLinkDetailsDialog extends EscapeDialog {

	private JComboBox<String> linkIdChooser;
	private JComboBox<String> detailsChooser;
	/**
	 * Both results stay null until handleOk runs, and handleCancel resets them to null.
	 */
	private String chosenLinkIdAttribute = null;
	private String chosenLinkDetailsAttribute = null;
	/**
	 * Key under which the window position is saved on Import and looked up when the dialog is
	 * built.
	 */
	private static final String WINDOW_ID = "network:linkDetailsImport";

	public ImportLinkDetailsDialog(String[] attributes) {
		setTitle("Load Link Details");
		JButton btnImport = new JButton("Import");
		JButton btnCancel = new JButton("Cancel");

		JLabel lblLinkId = new JLabel("Link Id:");
		JLabel lblDetails = new JLabel("Details:");

		detailsChooser = new JComboBox<>();
		linkIdChooser = new JComboBox<>();
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblLinkId)
								.addComponent(lblDetails))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(linkIdChooser, 0, 384, Short.MAX_VALUE)
								.addComponent(detailsChooser, 0, 384, Short.MAX_VALUE)))
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnImport)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLinkId)
						.addComponent(linkIdChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDetails)
						.addComponent(detailsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnImport)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		
		setOkButton(btnImport);
		setCancelButton(btnCancel);

		String idAttribute = null;
		String nonIdAttribute = null;
		// Names ending in "id" or containing "link" are ID candidates. The first candidate is kept
		// unless a later name is exactly "id", ignoring case. For example, with [LINK_NO, name,
		// Id], LINK_NO is taken first, then Id replaces it, and name becomes the details guess.
		for (String attr : attributes) {
			// Lowercasing with Locale.ROOT keeps the matching independent of the user's default
			// locale.
			String name = attr.toLowerCase(Locale.ROOT);
			if (name.endsWith("id") || name.contains("link")) {
				if (idAttribute == null) {
					idAttribute = attr;
				} else if (name.equals("id")) {
					idAttribute = attr;
				}
			} else if (nonIdAttribute == null) {
				nonIdAttribute = attr;
			}
			
			// Every attribute goes into both lists, candidate or not, so the user can override
			// either guess.
			linkIdChooser.addItem(attr);
			detailsChooser.addItem(attr);
		}
		// With no guess, the combo box keeps the selection Swing gives it by default, which is the
		// first item added. With an empty attribute array both boxes stay empty, and Import stores
		// null.
		if (idAttribute != null) {
			linkIdChooser.setSelectedItem(idAttribute);
		}
		if (nonIdAttribute != null) {
			detailsChooser.setSelectedItem(nonIdAttribute);
		}
		
		pack();
		
		// Use same window location as when closed previously
		if (!WindowPosition.loadWindowState(WINDOW_ID, this)) {
			SwingUtils.centerFrameOnScreen(this);
		}
	}

	@Override
	public void handleCancel() {
		// Cleared before delegating, so a cancelled dialog never returns stale choices from an
		// earlier Import.
		chosenLinkDetailsAttribute = null;
		chosenLinkIdAttribute = null;
		super.handleCancel();
		setVisible(false);
	}

	@Override
	public void handleOk() {
		// The selections are read before the dialog is hidden. The window position is saved only
		// on this Import path, so a cancelled dialog does not change where the next one opens.
		chosenLinkDetailsAttribute = (String) detailsChooser.getSelectedItem();
		chosenLinkIdAttribute = (String) linkIdChooser.getSelectedItem();
		super.handleOk();
		WindowPosition.saveWindowState(WINDOW_ID, this);
		super.setVisible(false);
	}

	/**
	 * @return The attribute name that should be used for the Link ID
	 */
	public String getChosenLinkIdAttribute() {
		return chosenLinkIdAttribute;
	}

	/**
	 * @return The name of the attribute with the Link details
	 */
	public String getChosenLinkDetailsAttribute() {
		return chosenLinkDetailsAttribute;
	}
}
