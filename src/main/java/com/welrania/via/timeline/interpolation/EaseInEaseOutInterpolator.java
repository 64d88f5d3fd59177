/*
 * Interpolates between two floats along the curve 3f² − 2f³, after clamping the fraction to [0,
 * 1].
 */
package com.welrania.via.timeline.interpolation;

import com.welrania.via.data.FloatInterpolator;

public class EaseInEaseOutInterpolator implements FloatInterpolator {

	@Override
	public float interpolate(double fraction, float fromValue, float toValue) {
		double f = fraction;

		if (f > 1) {
			f = 1;
		}
		if (f < 0) {
			f = 0;
		}
		return (float) (fromValue + f * f * (3 - 2 * f) * (toValue - fromValue));
	}

}
