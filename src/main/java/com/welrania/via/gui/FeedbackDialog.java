/*
 * A modal dialog that asks for bug reports or feedback. It offers a mail link and a read-only
 * block listing the program version and revision and the JVM and operating system properties, for
 * the user to copy into the message. It also shows the log file's absolute path, with a button
 * that opens the folder holding that file. The window packs itself to its contents, cannot be
 * resized and is centred on the given frame.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaRevision;
import com.welrania.via.utils.DesktopIntegrationUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeedbackDialog extends JDialog {

	private static final Logger log = LogManager.getLogger(FeedbackDialog.class);

	private static final long serialVersionUID = 1L;
	private JLabel lblLogFile;
	private JButton btnOpenDirectory;

	public FeedbackDialog(Frame window, final File logfile) {
		super(window, "Report Feedback", true);

		// Lines use the platform separator, so copied text has the host system's line endings.
		String nl = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder(500);
		builder.append("Version: ").append(ViaRevision.VERSION).append(nl);
		builder.append("Revision: ").append(ViaRevision.REVISION).append(nl);
		builder.append(nl);
		// Each segment is a system property; a property the JVM does not define is written as the
		// text null by append. For example, a data model of 64 shows as 64-bit.
		builder.append("JVM: ").append(System.getProperty("java.version")).append("; ")
			.append(System.getProperty("java.vm.vendor")).append("; ")
			.append(System.getProperty("java.vm.info")).append("; ")
			.append(System.getProperty("sun.arch.data.model")).append("-bit").append(nl);
		builder.append("OS: ").append(System.getProperty("os.name")).append("; ")
			.append(System.getProperty("os.version")).append("; ")
			.append(System.getProperty("os.arch")).append(nl);
		builder.append(nl);

		// Word wrapping keeps long property values inside the area's width; the text is read-only
		// but can still be selected for copying, and the non-opaque area shows the dialog
		// background.
		JTextArea infoText = new JTextArea(builder.toString());
		infoText.setWrapStyleWord(true);
		infoText.setLineWrap(true);
		infoText.setText(builder.toString());
		infoText.setEditable(false);
		infoText.setOpaque(false);
		JScrollPane infoScrollPane = new JScrollPane(infoText);
		infoScrollPane.setOpaque(false);

		JLabel lbl1 = new JLabel("Have you found a bug? Or do you want to give some feedback?");
		JLabel lbl2 = new JLabel("Send an email to ");
		JButton btnEmail = new JButton("support@vendor.example");
		btnEmail.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Blue text with no border and no filled background, plus a hand cursor, makes the button
		// look like a link.
		btnEmail.setForeground(new Color(0, 0, 255));
		btnEmail.setBorder(null);
		btnEmail.setBorderPainted(false);
		btnEmail.setContentAreaFilled(false);
		btnEmail.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DesktopIntegrationUtils.openUrlInBrowser("mailto:support@vendor.example");
			}
		});

		JLabel lbl3 = new JLabel("and include the information provided below along your text.");

		lblLogFile = new JLabel("Log file: " + logfile.getAbsolutePath());

		btnOpenDirectory = new JButton("Open Directory");
		btnOpenDirectory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens the log file's parent folder with the desktop handler; an IOException
					// is only logged, and the user sees no message.
					Desktop.getDesktop().open(logfile.getParentFile());
				} catch (IOException ioe) {
					log.error(ioe.getMessage(), ioe);
				}
			}
		});

		// The log label may be 250 to 500 pixels wide (preferred 300), and a stretchable gap of at
		// least 10 pushes the button to the right edge; the info area prefers 488 by 159.
		javax.swing.GroupLayout groupLayout = new javax.swing.GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(infoScrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
						.addComponent(lbl1, Alignment.LEADING)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
							.addComponent(lbl2)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnEmail))
						.addComponent(lbl3, Alignment.LEADING)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
							.addComponent(lblLogFile, 250, 300, 500)
							.addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE)
							.addComponent(btnOpenDirectory)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lbl1)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lbl2)
						.addComponent(btnEmail))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lbl3)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(infoScrollPane, GroupLayout.DEFAULT_SIZE, 159, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblLogFile)
						.addComponent(btnOpenDirectory))
					.addContainerGap())
		);

		getContentPane().setLayout(groupLayout);

		// pack sets the window to the layout's preferred size before resizing is locked, so the
		// centring below works on the final size.
		pack();
		setResizable(false);
		SwingUtils.centerFrameOnParent(this, window);
	}
}
