package com.welrania.via;

import com.welrania.via.app.preferences.Preferences;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Opens the main window as {@code Via.run} does, and tells whether an image of the view shows a
 * link.
 */
public final class TestWindow {

	private TestWindow() {
	}

	/** Builds and shows the window around the set-up's model and view, with File and Help menus. */
	public static ViaWindow open(ViaTestSetup s) throws InterruptedException, InvocationTargetException {
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(new JMenu("File"));
		menuBar.add(new JMenu("Help"));
		// The window is handed out of the lambda through an array, since a local variable it sets
		// must be effectively final.
		ViaWindow[] window = new ViaWindow[1];
		// The window is built and shown on the event thread; invokeAndWait returns only after
		// that.
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new ViaWindow(s.model, s.view, menuBar);
			window[0].loadWindowState(new Preferences());
			window[0].display(new Preferences());
		});
		return window[0];
	}

	public static void dispose(ViaWindow window) throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/**
	 * Whether the image (ARGB pixels, row by row) differs, near the screen position of model point
	 * (x, y), from the background seen at the screen position of (emptyX, emptyY).
	 */
	public static boolean showsLink(int[] pixels, int width, int height, ViaViewImpl view, double x, double y,
			double emptyX, double emptyY) {
		// Fractions of a pixel are cut off, not rounded.
		int sx = (int) view.modelToScreenX(x, y);
		int sy = (int) view.modelToScreenY(x, y);
		// The background is sampled at one pixel, which is not clamped: the empty point must lie
		// inside the image.
		int background = pixels[(int) view.modelToScreenY(emptyX, emptyY) * width + (int) view.modelToScreenX(emptyX, emptyY)];
		// a link is drawn a few pixels to the side of its centre line
		for (int row = Math.max(0, sy - 6); row <= Math.min(height - 1, sy + 6); row++) {
			for (int col = Math.max(0, sx - 6); col <= Math.min(width - 1, sx + 6); col++) {
				if (pixels[row * width + col] != background) {
					return true;
				}
			}
		}
		return false;
	}
}
