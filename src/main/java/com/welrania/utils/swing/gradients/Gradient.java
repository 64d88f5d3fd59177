package com.welrania.utils.swing.gradients;

import java.awt.Color;

/**
 * A colour ramp: colours at fractions of the way from 0 to 1, the fractions rising.
 */
public class Gradient {

	private final Color[] colors;
	private final double[] fractions;

	/**
	 * @param colors the colours, one for each fraction
	 * @param fractions rising from 0 to 1
	 */
	public Gradient(final Color[] colors, final double[] fractions) {
		// Only the lengths are checked here. The rising order and the 0..1 range are not.
		if (colors.length != fractions.length) {
			throw new IllegalArgumentException("A gradient needs as many fractions as colors, but got "
					+ colors.length + " colors and " + fractions.length + " fractions.");
		}
		// Copies, so later changes to the caller's arrays do not alter the gradient.
		this.colors = colors.clone();
		this.fractions = fractions.clone();
	}

	public Color[] getColors() {
		return this.colors.clone();
	}

	public double[] getFractions() {
		return this.fractions.clone();
	}
}
