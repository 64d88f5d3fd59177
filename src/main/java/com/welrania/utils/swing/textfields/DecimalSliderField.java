package com.welrania.utils.swing.textfields;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A slider with a {@link DecimalField} beside it for a decimal number within a range. Values
 * outside the range, set or typed, are taken as the nearest bound.
 */
public class DecimalSliderField extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Slider positions 0 to 1000: for a range of 0 to 10 one step is 0.01 and 2.5 sits at 250.
	 */
	private static final int STEPS = 1000;

	private final double min;
	private final double max;
	private final JSlider slider = new JSlider(0, STEPS);
	private final DecimalField field;
	private double value;
	/**
	 * Set while one part is made to show the other's value, so its listener does not echo back.
	 */
	private boolean updating = false;

	public DecimalSliderField(final double value, final double min, final double max) {
		super(new BorderLayout(4, 0));
		this.min = min;
		this.max = max;
		this.value = clamp(value);
		this.field = new DecimalField(this.value, 5);
		this.slider.setValue(toSlider(this.value));
		this.slider.addChangeListener(e -> {
			if (!this.updating) {
				// The slider is already where the value comes from, so only the field follows.
				show(fromSlider(this.slider.getValue()), false);
			}
		});
		this.field.addValueChangedListener((oldValue, newValue) -> {
			if (!this.updating) {
				// Typed values are clamped for getValue and the slider, but the text stays as
				// typed until Enter or focus loss.
				this.value = clamp(newValue);
				this.updating = true;
				try {
					this.slider.setValue(toSlider(this.value));
				} finally {
					this.updating = false;
				}
			}
		});
		// a typed value outside the range is replaced by the bound once typing is done
		this.field.addActionListener(e -> show(this.value, true));
		this.field.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				show(DecimalSliderField.this.value, true);
			}
		});
		add(this.slider, BorderLayout.CENTER);
		add(this.field, BorderLayout.EAST);
	}

	double clamp(final double v) {
		return Math.max(this.min, Math.min(this.max, v));
	}

	private int toSlider(double v) {
		// With max not above min the slider stays at 0.
		return this.max > this.min ? (int) Math.round((v - this.min) / (this.max - this.min) * STEPS) : 0;
	}

	private double fromSlider(int s) {
		// E.g. min -1, max 1, position 250 gives -0.5.
		return this.min + (this.max - this.min) * s / STEPS;
	}

	private void show(double v, boolean moveSlider) {
		this.value = clamp(v);
		this.updating = true;
		try {
			this.field.setValue(this.value);
			if (moveSlider) {
				this.slider.setValue(toSlider(this.value));
			}
		} finally {
			this.updating = false;
		}
	}

	/** @return the value, within the range */
	public double getValue() {
		return this.value;
	}

	/** Sets the value, or the nearest bound if it is outside the range. */
	public void setValue(final double value) {
		show(value, true);
	}
}
