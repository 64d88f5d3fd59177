package com.welrania.utils.swing.textfields;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for a decimal number. A comma is taken as decimal point. While the text is no
 * number, it is shown in red and the field keeps its last valid value. Every change of the
 * value, by typing or by setting it, is reported to the value listeners.
 */
public class DecimalField extends JTextField {
	private static final long serialVersionUID = 1L;

	/** Learns of changes of a field's value. */
	public interface ValueChangedListener {
		void valueChanged(double oldValue, double newValue);
	}

	/**
	 * Copy-on-write, so a listener may add listeners while being notified.
	 */
	private final List<ValueChangedListener> listeners = new CopyOnWriteArrayList<>();
	private double value;

	/**
	 * @param columns the width of the field in characters
	 */
	public DecimalField(final double value, final int columns) {
		super(columns);
		this.value = value;
		// Set before the document listener exists, so the first value is reported to no one.
		setText(String.valueOf(value));
		setHorizontalAlignment(RIGHT);
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * @return the number the text gives, or <code>null</code> if it is no number
	 */
	static Double parse(final String text) {
		// E.g. "3,5" gives 3.5.
		String t = text.trim().replace(',', '.');
		if (t.isEmpty()) {
			return null;
		}
		try {
			double d = Double.parseDouble(t);
			// NaN counts as no number; infinities are accepted.
			return Double.isNaN(d) ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void textChanged() {
		Double parsed = parse(getText());
		setForeground(parsed == null ? Color.RED : UIManager.getColor("TextField.foreground"));
		// Text giving the same value, e.g. "2.0" after "2", reports nothing.
		if (parsed != null && parsed.doubleValue() != this.value) {
			double old = this.value;
			this.value = parsed;
			for (ValueChangedListener l : this.listeners) {
				l.valueChanged(old, this.value);
			}
		}
	}

	/** @return the field's value: the number in the text, or the last valid one */
	public double getValue() {
		return this.value;
	}

	/** Shows the value in the field. */
	public void setValue(final double value) {
		// Goes through the text, so listeners hear of it via textChanged: setText removes the old
		// text (no number, no change), then inserts the new; setting the current value reports
		// nothing.
		setText(String.valueOf(value));
	}

	public void addValueChangedListener(final ValueChangedListener listener) {
		this.listeners.add(listener);
	}
}
