/*
 * Frame that shows the license files known to a ViaLicenseManager in a read-only table and lets
 * the user add licenses by file chooser or drag-and-drop, or delete the selected ones.
 * setLicenseManager must run before adding or deleting, because those paths use the manager
 * without a null check. waitForClose blocks the calling thread on a CountDownLatch until the frame
 * is closed or the Close button is pressed. Each release swaps in a fresh latch, so the frame can
 * be shown and waited on again. The red info label prompts for a license whenever the manager
 * reports no valid main license.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaLicenseManager;
import com.welrania.via.ViaResource;
import com.welrania.via.licenses.License;
import com.welrania.via.licenses.LicenseException;
import com.welrania.via.licenses.LicenseReader;
import com.welrania.via.utils.DesktopIntegrationUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A frame to view, add and delete the licenses of Via.
 * 
 */
public class LicenseDialog extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(LicenseDialog.class);

	private JTable licensesTable;
	private JLabel licensesPathLabel;
	/**
	 * Stays null until setLicenseManager; only updateInfoText copes with it being null.
	 */
	private ViaLicenseManager manager = null;
	private JLabel infoLabel;
	/**
	 * Starts at count 1; each close releases the current latch and installs a new one.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public LicenseDialog() {
		setTitle("Via - License Overview");
		setIconImages(ViaResource.getWindowIcons());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent e) {
				// The new latch is installed before the old one is released, so a thread woken
				// here that waits again blocks on the fresh latch instead of returning at once.
				CountDownLatch l = latch;
				latch = new CountDownLatch(1);
				l.countDown();
			}
		});
		setMinimumSize(new Dimension(400, 200));
		setSize(new Dimension(600, 350));
		JScrollPane scrollPane = new JScrollPane();

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Close only hides the frame, so windowClosed does not fire and the waiters are
				// released here instead.
				setVisible(false);
				CountDownLatch l = latch;
				latch = new CountDownLatch(1);
				l.countDown();
			}
		});

		((JComponent) getContentPane()).setBorder(new EmptyBorder(2, 2, 2, 2));
		// Each dropped file goes through tryToAddLicense on its own, so each can raise its own
		// confirmation or error dialog.
		new FileDrop(this, new FileDrop.Listener() {
			public void filesDropped(final File[] files) {
				for (final File file : files) {
					tryToAddLicense(file.getAbsolutePath());
				}
			}
		});

		final JButton btnLoadFromFile = new JButton("Add License\u2026");

		btnLoadFromFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final ViaFileChooser fileChooser = new ViaFileChooser();

				// openFile gives null when the user cancels, and nothing is added then.
				final File f = fileChooser.openFile();
				if (f != null) {
					final String filename = f.getAbsolutePath();
					tryToAddLicense(filename);
				}
			}
		});

		JLabel lblTheLicensesAre = new JLabel("Default license file location:");
		lblTheLicensesAre.setFont(UIManager.getFont("ToolTip.font"));

		// Placeholder text until setLicenseDirectory supplies the real path.
		licensesPathLabel = new JLabel("filepath");
		licensesPathLabel.setFont(UIManager.getFont("ToolTip.font"));

		final JButton btnNewButton = new JButton("Get a License online\u2026");
		btnNewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				DesktopIntegrationUtils.openUrlInBrowser("https://www.vendor.example/via/licenses");
			}
		});

		infoLabel = new JLabel("");
		infoLabel.setForeground(Color.RED);

		final JButton btnDelete = new JButton("Delete");
		// Stays disabled until the selection listener below sees at least one selected row.
		btnDelete.setEnabled(false);
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
					// The returned value is the index into the options array, so 1 is "Delete";
					// closing the dialog returns -1 and counts as cancel.
					int opt = JOptionPane.showOptionDialog(LicenseDialog.this,
							"Do you realy want to delete the selected licenses? "
									+ "This can not be undone.", "Delete selected licenses",
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
							null, new String[] { "Cancel", "Delete" }, "Cancel");

					// index 1 is the "Delete" option
					if (opt == 1) {
						// A license is found by rebuilding the same three display strings that
						// addLicenseToTable wrote and comparing them with the row.
						for (int row : licensesTable.getSelectedRows()) {
							String features = (String) licensesTable.getValueAt(row, 0);
							String nameOrga = (String) licensesTable.getValueAt(row, 1);
							String validUntil = (String) licensesTable.getValueAt(row, 2);

							// Once one license matches, the flag stops further matches, so at most
							// one file is deleted per row even when two licenses render
							// identically.
							boolean deleted = false;

							// search for the right license and delete it
							for (License l : manager.getLicenses()) {
								if (!deleted) {
									// Features ["a", "b"] join to "a, b", which is the same format
									// the table column uses.
									StringBuilder featureBuilder = new StringBuilder(32);
									for (String f : l.getFeatures()) {
										if (featureBuilder.length() > 0) {
											featureBuilder.append(", ");
										}
										featureBuilder.append(f);
									}

									String name = l.getName();
									// A name N with organisation O becomes "N, O"; an empty
									// organisation leaves just N.
									if (!l.getOrganisation().isEmpty()) {
										name += ", " + l.getOrganisation();
									}

									// see if this is the license
									if (featureBuilder.toString().equals(
											features)
											&& name.equals(nameOrga)
											&& (l.getValidUntil().equals(
													validUntil))) {
										// this is the license, now delete file
										String filename = manager.getFilenameForLicense(l);
										// Without a known file the license is left alone and the
										// search continues with the next one.
										if (filename != null) {
											new File(filename).delete();
											deleted = true;
										}
									}
								}
							}
						}
						// remove the selected rows from the table
						int[] rows = licensesTable.getSelectedRows();
						// Selected rows are view indices; removeRow needs model indices.
						for (int i = 0; i < rows.length; ++i) {
							rows[i] = licensesTable.convertRowIndexToModel(rows[i]);
						}
						// After an ascending sort the rows are removed from the highest down: for
						// {2, 5}, removing 5 then 2 works, while removing 2 first would shift the
						// old row 5 to index 4.
						Arrays.sort(rows);

						// need to do this in reverse order to not change anything
						for (int i = rows.length - 1; i >= 0; --i) {
							((DefaultTableModel) licensesTable.getModel()).removeRow(rows[i]);
						}
					}
			}
		});

		final GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
										.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(btnLoadFromFile)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(btnDelete)
												.addPreferredGap(ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
												.addComponent(btnNewButton))
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 503, Short.MAX_VALUE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(btnClose))
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(lblTheLicensesAre)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(licensesPathLabel, GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)))
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblTheLicensesAre)
										.addComponent(licensesPathLabel))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(btnLoadFromFile)
										.addComponent(btnNewButton)
										.addComponent(btnDelete))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(btnClose)
										.addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
								.addContainerGap()));

		licensesTable = new JTable();
		licensesTable.setModel(new DefaultTableModel(
				new Object[][] {},
				new String[] {
						"Features", "User, Organization", "Valid until", "Status"
				}) {
			private static final long serialVersionUID = 1L;
			// All four columns hold Strings: joined features, name and organisation, the
			// valid-until text and "valid"/"invalid".
			Class[] columnTypes = new Class[] {
					java.lang.String.class, java.lang.String.class,
					java.lang.String.class, java.lang.String.class
			};

			@Override
			public Class getColumnClass(final int columnIndex) {
				return columnTypes[columnIndex];
			}

			// No cell is editable, which makes the table display-only.
			boolean[] columnEditables = new boolean[] {
					false, false, false, false
			};

			@Override
			public boolean isCellEditable(final int row, final int column) {
				return columnEditables[column];
			}
		});
		licensesTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		licensesTable.getColumnModel().getColumn(0).setMinWidth(100);
		licensesTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		licensesTable.getColumnModel().getColumn(1).setMinWidth(100);
		licensesTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		licensesTable.getColumnModel().getColumn(2).setMinWidth(100);
		// With reordering off, the view column indices 0 to 2 read by the delete handler stay
		// equal to the model columns.
		licensesTable.getTableHeader().setReorderingAllowed(false);

		licensesTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(final ListSelectionEvent e) {
						btnDelete.setEnabled(licensesTable.getSelectedRowCount() > 0);
					}
				});

		scrollPane.setViewportView(licensesTable);
		getContentPane().setLayout(groupLayout);

		SwingUtils.addCloseMenu(this);
	}

	/**
	 * Parses the file and asks the manager whether it is valid. A valid license is imported, and
	 * if the import returns no filename it is registered under the given path. An invalid one is
	 * added only after the user confirms and only if the import returns a filename. Read or
	 * license errors are logged and reported in a message box.
	 */
	public void tryToAddLicense(final String filename) {
		LicenseReader lr = new LicenseReader();
		try {
			lr.parse(filename);
			License l = lr.getLicense();
			// Throws LicenseException on validation problems, which are handled by the catch
			// below.
			boolean valid = manager.isLicenseValid(l);

			if (!valid) {
				int choice = JOptionPane.showConfirmDialog(LicenseDialog.this,
						"License appears to be not valid. Add it anyway?",
						"Invalid license",
						JOptionPane.YES_NO_OPTION);
				if (choice == JOptionPane.YES_OPTION) {
					String newFilename = importLicense(l);
					if (newFilename != null) {
						manager.validateAndAddLicense(l, newFilename);
						// valid is false on this path, so the row shows "invalid".
						addLicenseToTable(l, valid);
						updateInfoText();
					}
				}
			} else {
				String newFilename = importLicense(l);
				if (newFilename != null) {
					manager.validateAndAddLicense(l, newFilename);
				} else {
					// assume it is already in licenses dir
					manager.validateAndAddLicense(l, filename);
				}
				// addLicenseToTable adds nothing when the manager has no existing file for the
				// license.
				addLicenseToTable(l, valid);
				updateInfoText();
			}
		} catch (IOException | LicenseException ex) {
			log.error("problems processing license file " + filename, ex);
			JOptionPane.showMessageDialog(null, "Error reading the license file.", "via", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Calling this on the Swing event thread would block the very handlers that release the latch.
	 */
	public void waitForClose() {
		CountDownLatch l = latch;

		// An interrupt only breaks await; the loop checks the count again and keeps waiting until
		// the latch is released.
		while (l.getCount() > 0) {
			try {
				l.await();
			} catch (InterruptedException e) {
				// This is okay
			}
		}
	}

	/**
	 * @param dirname The directory where the license files are stored in.
	 */
	public void setLicenseDirectory(final String dirname) {
		try {
			// Shows the canonical form of the path, or "unknown" when resolving it throws.
			licensesPathLabel.setText(new File(dirname).getCanonicalPath());
		} catch (IOException e) {
			licensesPathLabel.setText("unknown");
		}
	}

	/**
	 * @param infoText What text to show next to the close button to the user.
	 */
	public void setInfoText(final String infoText) {
		infoLabel.setText(infoText);
	}

	/**
	 * Overwrites any text given through setInfoText; the label is empty when there is no manager
	 * or a valid main license exists.
	 */
	private void updateInfoText() {
		if (manager != null) {
			if (manager.hasValidMainLicense()) {
				infoLabel.setText("");
			} else {
				// No valid main license available
				infoLabel.setText("Please add a valid license to use this application.");
			}
		} else {
			// No license manager set
			infoLabel.setText("");
		}

	}

	/**
	 * @param manager
	 *            The {@link ViaLicenseManager} this dialog should display.
	 */
	public void setLicenseManager(final ViaLicenseManager manager) {
		this.manager = manager;

		DefaultTableModel model = (DefaultTableModel) licensesTable.getModel();
		// Clears existing rows so that switching managers does not mix in licenses from the
		// previous one.
		model.setRowCount(0);

		for (License l : this.manager.getLicenses()) {
			try {
				addLicenseToTable(l, this.manager.isLicenseValid(l));
			} catch (LicenseException e) {
				// A license whose validation throws is logged and left out of the table.
				log.error("problem validating license.", e);
			}
		}
		updateInfoText();
	}

	private void addLicenseToTable(final License l, final boolean isValid) {
		String filename = manager.getFilenameForLicense(l);
		// Rows are shown only for licenses whose file the manager names and that exists on disk.
		if (filename == null || !new File(filename).exists()) {
			// The license file is not available
			return;
		}

		DefaultTableModel model = (DefaultTableModel) licensesTable.getModel();
		StringBuilder features = new StringBuilder(32);
		for (String f : l.getFeatures()) {
			if (features.length() > 0) {
				features.append(", ");
			}
			features.append(f);
		}

		String name = l.getName();
		if (!l.getOrganisation().isEmpty()) {
			name += ", " + l.getOrganisation();
		}

		// Column order must match the header and the comparison in the delete handler.
		model.addRow(new Object[] {
				features.toString(),
				name,
				l.getValidUntil(),
				isValid ? "valid" : "invalid"
		});
	}

	/**
	 * On IOException the error is logged, the user is told, and null is returned, which
	 * tryToAddLicense treats differently for valid and invalid licenses.
	 */
	private String importLicense(final License l) {
		try {
			return manager.importLicense(l);
		} catch (IOException e) {
			log.error("Error while adding license.", e);
			JOptionPane.showMessageDialog(null, "Could not add license.", "via", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
