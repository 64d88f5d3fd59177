/*
 * Swing panel for the custom text overlay with two color buttons and a text pane, laid out with
 * GroupLayout so the labels and buttons form one row above a horizontally stretching text pane.
 * Each control's listener writes directly into the overlay's package-private field and requests a
 * redraw. updateControls copies the overlay's fields back into the controls, and the overlay calls
 * it after loading a style or after a script setter.
 */
package com.welrania.via.overlay.CustomText;

import com.welrania.utils.swing.colors.ColorButton;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;

class SettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final CustomTextOverlay overlay;

	private final ColorButton textColorButton;

	private final ColorButton bgColorButton;

	private final JTextPane textArea;

	public SettingsPanel(final CustomTextOverlay overlay) {

		this.overlay = overlay;

		textColorButton = new ColorButton("Foreground",
				overlay.fgColor, true);
		textColorButton.addActionListener(e -> {
				overlay.fgColor = textColorButton.getColor();
				overlay.getModel().requestRedraw();
		});

		bgColorButton = new ColorButton("Background",
				overlay.bgColor, true);
		bgColorButton.addActionListener(e -> {
				overlay.bgColor = bgColorButton.getColor();
				overlay.getModel().requestRedraw();
		});

		// Label text is "Text" though the variable says foreground; it is paired with the text
		// color button in the layout.
		final JLabel lblForeground = new JLabel("Text");

		final JLabel lblBackground = new JLabel("Background");

		textArea = new JTextPane();
		final GroupLayout groupLayout = new GroupLayout(this);
		// The text pane has a preferred width of 100 and no upper bound; the gap between the two
		// label-and-button pairs grows from 10 without limit, pushing the background pair to the
		// right edge.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(
				Alignment.LEADING).addGroup(
				Alignment.TRAILING,
				groupLayout
						.createSequentialGroup()
						.addGroup(
								groupLayout
								.createParallelGroup(Alignment.TRAILING)
								.addComponent(textArea, GroupLayout.DEFAULT_SIZE, 100,
										Short.MAX_VALUE)
										.addGroup(
												groupLayout
												.createSequentialGroup()
												.addComponent(lblForeground)
												.addPreferredGap(
														ComponentPlacement.RELATED)
												.addComponent(textColorButton,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(
																ComponentPlacement.UNRELATED,
																10, Short.MAX_VALUE)
																.addComponent(lblBackground)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																		.addComponent(bgColorButton,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)))));
		// Labels and buttons are centered in one row, followed by a related gap and then the text
		// pane.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(
				Alignment.LEADING).addGroup(
				groupLayout
				.createSequentialGroup()
				.addGroup(
						groupLayout
						.createParallelGroup(Alignment.CENTER)
						.addComponent(lblForeground)
						.addComponent(lblBackground)
						.addComponent(textColorButton,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
								.addComponent(bgColorButton,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(textArea)));
		setLayout(groupLayout);

		// A caret listener fires on caret moves as well as edits; each time it copies the whole
		// text into the overlay.
		textArea.addCaretListener(e -> {
				overlay.text = textArea.getText();
				overlay.getModel().requestRedraw();
		});

		// Non-opaque so the surrounding container's background shows through.
		setOpaque(false);
	}

	void updateControls() {
		textColorButton.setColor(overlay.fgColor);
		bgColorButton.setColor(overlay.bgColor);
		textArea.setText(overlay.text);
	}
}
