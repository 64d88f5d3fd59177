/*
 * Shows a short wrapped heading above a read-only, scrollable text area, with an OK button that
 * hides the dialog. The constructor builds the layout once. Each display call replaces both texts,
 * re-packs the dialog, centres it on the screen and shows it, so one instance can be reused.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public class LongTextDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;

	private JTextArea longtext;
	private JXLabel shorttext;

	public LongTextDialog(String title) {
		this.setIconImages(ViaResource.getWindowIcons());

		shorttext = new JXLabel();
		shorttext.setLineWrap(true);
		final JButton btnOk = new JButton("OK");
		final JScrollPane scrollPane = new JScrollPane();

		GroupLayout groupLayout = new GroupLayout(this.getContentPane());
		// The OK button aligns right. The short text spans the full width from the left, and the
		// scroll pane has a preferred width of 406 and can grow.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(btnOk)
						.addComponent(shorttext, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE))
					.addContainerGap())
		);
		// The short text is fixed at a height of 55. The scroll pane starts at 185 and takes any
		// extra height, with the OK button below it.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(shorttext, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 185, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(btnOk)
					.addContainerGap())
		);

		// The text area is created after the layout is defined. This works because the layout
		// refers only to the scroll pane, and the text area lives inside its viewport.
		longtext = new JTextArea();
		longtext.setEditable(false);
		// The long text uses the look-and-feel tooltip font, the same font JExplanationDialog uses
		// for its explanation.
		longtext.setFont(UIManager.getFont("ToolTip.font"));
		scrollPane.setViewportView(longtext);
		this.getContentPane().setLayout(groupLayout);
		this.setTitle(title);
		this.setMaximumSize(new Dimension(800, 600));
		this.setMinimumSize(new Dimension(300, 200));
		this.setOkButton(btnOk);
	}

	@Override
	public void handleOk() {
		this.setVisible(false);
	}

	/**
	 * Packing happens after the texts are set, so the size fits the new content. Centring comes
	 * after packing, so it uses that new size.
	 */
	public void display(String shortText, String longText) {
		shorttext.setText(shortText);
		longtext.setText(longText);

		this.pack();
		SwingUtils.centerFrameOnScreen(this);
		this.setVisible(true);
	}
}
