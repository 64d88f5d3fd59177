package com.welrania.utils.swing.colors;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Shows a transparency in percent (0 opaque, 100 invisible) as a slider and a number.
 */
public class TransparencyField extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JSlider slider = new JSlider(0, 100, 0);
	private final JTextField text = new JTextField(4);

	public TransparencyField() {
		super(new BorderLayout(4, 0));
		setOpaque(false);
		this.slider.setOpaque(false);
		this.text.setHorizontalAlignment(JTextField.RIGHT);
		// Display only. The number follows setValue.
		this.text.setEditable(false);
		add(this.slider, BorderLayout.CENTER);
		add(this.text, BorderLayout.EAST);
	}

	/**
	 * @param value the transparency in percent
	 */
	public void setValue(final double value) {
		// The slider gets the value clamped to 0..100 and rounded, while the text shows it
		// unclamped; e.g. 120.4 gives slider 100 and text "120 %".
		this.slider.setValue((int) Math.round(Math.max(0, Math.min(100, value))));
		this.text.setText(String.format("%.0f %%", value));
	}

	/** Draws the number without the text field's border. */
	public void hideTextFieldBorder() {
		this.text.setBorder(BorderFactory.createEmptyBorder());
		this.text.setOpaque(false);
	}
}
