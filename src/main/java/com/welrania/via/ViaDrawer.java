package com.welrania.via;

import processing.core.PApplet;

/**
 * A drawer which has a {@link ViaPainter} to render all the ViaPlus
 * stuff (besides ViaFX).
 * 
 */
public interface ViaDrawer {

	/**
	 * Get the VIA-specific painter. It is used to decouple the from the
	 * concrete paint method, e.g. Processing.
	 * 
	 * @return the VIA-specific painter
	 */
	ViaPainter getPainter();

	/**
	 * Get the {@link PApplet} bound to this drawer.
	 * 
	 * @return the {@link PApplet} bound to this drawer
	 */
	PApplet getPGraphics();

	/**
	 * Request a redraw of the canvas.
	 */
	void requestRedraw();

}
