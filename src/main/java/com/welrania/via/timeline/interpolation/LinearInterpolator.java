/*
 * Interpolates linearly after clamping the fraction to [0, 1]; for example, 0.25 from 10 to 20
 * gives 12.5.
 */
package com.welrania.via.timeline.interpolation;

import com.welrania.via.data.FloatInterpolator;

public class LinearInterpolator implements FloatInterpolator {

	@Override
	public float interpolate(double fraction, float fromValue, float toValue) {
		double f = fraction;

		if (f > 1) {
			f = 1;
		}
		if (f < 0) {
			f = 0;
		}
		return (float) (fromValue + f * (toValue - fromValue));
	}

}
