package com.welrania.via.queries.agentPlan;

import processing.core.PApplet;

/**
 * Drawing helpers for Processing graphics.
 */
final class ProcessingUtils {

	private ProcessingUtils() {
	}

	/**
	 * Draws a dashed line from (x1, y1) to (x2, y2) with the current stroke: dashes of the given
	 * length separated by gaps of the given length, starting with a dash at (x1, y1); the last dash
	 * is cut off at (x2, y2).
	 */
	static void dashline(PApplet g, float x1, float y1, float x2, float y2, float dash, float gap) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// A zero length would make the unit direction below a division by zero.
		if (length == 0 || dash <= 0) {
			return;
		}
		float ux = dx / length;
		float uy = dy / length;
		// For length 10, dash 3 and gap 2, the dashes cover 0 to 3 and 5 to 8.
		for (float start = 0; start < length; start += dash + gap) {
			float end = Math.min(start + dash, length);
			g.line(x1 + ux * start, y1 + uy * start, x1 + ux * end, y1 + uy * end);
		}
	}
}
