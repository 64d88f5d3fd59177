/*
 * Shows a modal message box with a wrapped main text, an explanation in the tooltip font, and up
 * to three buttons, then reports which button closed it. The static show method builds the dialog,
 * and setVisible(true) blocks because the dialog is modal. After that, show reads the result
 * field. Each button listener stores its number (1, 2 or 3) in that field and hides the dialog.
 * Buttons whose label is null stay in the layout but are made invisible.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public final class JExplanationDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 unless a button listener runs. Closing through handleOk or handleCancel does not
	 * touch it, so show returns -1 in those cases.
	 */
	private int result = -1;

	private JExplanationDialog(final Frame owner, String title,
			String mainText, String explanation, String button1,
			String button2, String button3) {
		super(owner, title);

		final JButton btn1 = new JButton(button1);
		// A null label becomes an empty string so the button can still be placed in the layout. It
		// is hidden further down.
		final JButton btn2 = new JButton(button2 == null ? "" : button2);
		final JButton btn3 = new JButton(button3 == null ? "" : button3);
		final JXLabel lblMain = new JXLabel(mainText);
		lblMain.setLineWrap(true);
		final JXLabel lblMinor = new JXLabel(explanation == null ? "" : explanation);
		lblMinor.setLineWrap(true);
		// The tooltip font from the current look and feel sets the explanation apart from the main
		// text.
		lblMinor.setFont(UIManager.getFont("ToolTip.font"));
		
		final javax.swing.GroupLayout groupLayout = new javax.swing.GroupLayout(
				getContentPane());
		// Both labels share the full width, with a preferred width of 438 and no upper bound. The
		// button row is right-aligned and runs btn3, btn2, btn1 from left to right, so btn1 sits
		// at the far right.
		groupLayout
				.setHorizontalGroup(groupLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												groupLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(lblMain,
																GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
														.addComponent(lblMinor,
																GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																groupLayout
																		.createSequentialGroup()
																		.addComponent(
																				btn3)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btn2)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				btn1)))
										.addContainerGap()));
		// Top to bottom: main text, a small gap, the explanation, a larger gap, then the three
		// buttons aligned on their text baseline.
		groupLayout
				.setVerticalGroup(groupLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								groupLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(lblMain)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(lblMinor)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												groupLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(btn1)
														.addComponent(btn2)
														.addComponent(btn3))
										.addContainerGap()));
		getContentPane().setLayout(groupLayout);
		
		// GroupLayout honours component visibility by default, so a hidden button takes no space
		// in the row.
		if (button2 == null) {
			btn2.setVisible(false);
		}
		if (button3 == null) {
			btn3.setVisible(false);
		}

		this.setMinimumSize(new Dimension(400, 50));
		this.setMaximumSize(new java.awt.Dimension(600, 500));
		this.validate();
		this.invalidate();
		// The dialog is packed, lblMain is invalidated, and the dialog is packed again. This lets
		// the wrapping label recompute its preferred height once the first pack has fixed the
		// width.
		this.pack();
		lblMain.invalidate();
		this.pack();
		this.setResizable(false);
		// Being modal is what makes setVisible(true) in show block until a button or escape
		// handler hides the dialog.
		this.setModal(true);
		if (owner == null) {
			SwingUtils.centerFrameOnScreen(this);
		} else {
			SwingUtils.centerFrameOnParent(this, owner);
		}

		btn1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				result = 1;
				JExplanationDialog.this.setVisible(false);
			}
		});

		btn2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				result = 2;
				JExplanationDialog.this.setVisible(false);
			}
		});

		btn3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				result = 3;
				JExplanationDialog.this.setVisible(false);
			}
		});
		
		// btn1 always acts as the OK button. A button whose label is exactly "Cancel"
		// (case-sensitive) becomes the cancel button. When several match, the later check wins, so
		// button3 beats button2, which beats button1.
		this.setOkButton(btn1);
		if ("Cancel".equals(button1)) {
			this.setCancelButton(btn1);
		}
		if ("Cancel".equals(button2)) {
			this.setCancelButton(btn2);
		}
		if ("Cancel".equals(button3)) {
			this.setCancelButton(btn3);
		}
	}

	@Override
	public void handleOk() {
		this.setVisible(false);
	}

	@Override
	public void handleCancel() {
		this.setVisible(false);
	}
	

	/**
	 * Returns 1, 2 or 3 for the button pressed, or -1 if the dialog was closed some other way.
	 */
	public static int show(Frame owner, String title,
			String mainText, String explanation, String button1,
			String button2, String button3) {
		JExplanationDialog dlg = new JExplanationDialog(owner, title, mainText,
				explanation, button1, button2, button3);
		dlg.setVisible(true);

		return dlg.result;
	}

}
