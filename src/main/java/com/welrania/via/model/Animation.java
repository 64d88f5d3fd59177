package com.welrania.via.model;

import com.welrania.via.ViaDrawer;

/**
 *
 * The implementation of an Animation which persists for more than one frame.
 * This could be used to show a short message on the screen.
 *
 */
public abstract class Animation {

	/**
	 * Starts at -1 so the first call to display passes frame 0 to draw.
	 */
	private int frame = -1;

	/**
	 * Draw the Animation, and return true if it is complete, i.e. no more
	 * drawing is necessary
	 */
	protected abstract boolean draw(ViaDrawer drawer, int frame);

	/**
	 * Increase the frame count by 1 and display the Animation
	 *
	 * @return true if no more display is necessary
	 */
	public boolean display(ViaDrawer drawer) {
		// Incremented before drawing, so draw sees 0, 1, 2, ... on successive calls.
		frame++;
		return draw(drawer, frame);
	}

}
