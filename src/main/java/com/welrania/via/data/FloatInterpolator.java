/*
 * Strategy that combines two float values according to a fraction; the rule is left to
 * implementations.
 */
package com.welrania.via.data;

public interface FloatInterpolator {

	float interpolate(double fraction, float v1, float v2);
}
