package com.welrania.via.gui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Helper class to read/write window positions.
 */
public abstract class WindowPosition
{
	/**
	 * Keyed by window identifier; each value has the form [state;x,y,width,height]. Not
	 * synchronized, so access belongs on one thread.
	 */
	private static final HashMap<String, String> settings = new HashMap<String, String>();

	private WindowPosition()
	{
	}

	/**
	 * Remember current location and size of a given dialog using the identifierName. Rectangle is stored as text, so that we can persist the settings easily.
	 */
	public static void saveWindowState(String identifier, JDialog dialog)
	{
		Rectangle r = dialog.getBounds();
		// Dialogs have no extended state, so 0 is stored in its place.
		saveState(identifier, 0, r);
	}

	/**
	 * Remember current location, size and window state of a given frame using the identifierName. Rectangle is stored as text, so that we can persist the settings easily.
	 */
	public static void saveWindowState(String identifier, JFrame frame)
	{
		int state = frame.getExtendedState();
		Rectangle r = frame.getBounds();
		saveState(identifier, state, r);
	}

	/**
	 * Store window settings as "[52;32,32,200,200]" with state;x,y,width,height.
	 */
	private static void saveState(String identifier, int state, Rectangle r)
	{
		StringBuilder builder = new StringBuilder(30);
		builder.append('[');
		builder.append(state);
		builder.append(';');
		builder.append(r.x);
		builder.append(',');
		builder.append(r.y);
		builder.append(',');
		builder.append(r.width);
		builder.append(',');
		builder.append(r.height);
		builder.append(']');
		settings.put(identifier, builder.toString());
	}

	/**
	 * Restore a windows position and size from its settings.
	 * 
	 * @return false if no settings are stored for the identifier, otherwise true
	 */
	public static boolean loadWindowState(String identifier, JFrame frame)
	{
		String desc = settings.get(identifier);

		if (desc == null)
			return false;

		int state = extractState(desc);
		Rectangle r = extractRectangle(desc);

		// Stored sizes below the window's current minimum are enlarged to it, e.g. a saved height
		// of 100 with a minimum of 300 restores as 300.
		if (r.getHeight() < frame.getMinimumSize().getHeight())
			r.setFrame(r.x, r.y, r.width, frame.getMinimumSize().getHeight());
		if (r.getWidth() < frame.getMinimumSize().getWidth())
			r.setFrame(r.x, r.y, frame.getMinimumSize().getWidth(), r.height);

		// When no screen shows the window, the bounds are left alone but true is still returned,
		// since settings existed.
		if (isWindowVisible(r))
		{
			frame.setBounds(r);
			// Clears the ICONIFIED bit so the frame never reopens minimized; e.g. a stored state
			// of 7 (maximized and iconified) restores as 6.
			frame.setExtendedState(state - (state & JFrame.ICONIFIED));
			frame.validate();
		}
		return true;
	}

	/**
	 * Restore a windows position and size from its settings.
	 * 
	 * @return false if no settings are stored for the identifier, otherwise true
	 */
	public static boolean loadWindowState(String identifier, JDialog dialog)
	{
		String desc = settings.get(identifier);

		if (desc == null)
			return false;

		Rectangle r = extractRectangle(desc);

		if (r.getHeight() < dialog.getMinimumSize().getHeight())
			r.setFrame(r.x, r.y, r.width, dialog.getMinimumSize().getHeight());
		if (r.getWidth() < dialog.getMinimumSize().getWidth())
			r.setFrame(r.x, r.y, dialog.getMinimumSize().getWidth(), r.height);

		if (isWindowVisible(r))
		{
			dialog.setBounds(r);
			dialog.validate();
		}
		return true;
	}

	private static int extractState(String desc)
	{
		// Assumes the bracketed format from saveState; a malformed value throws
		// NumberFormatException or ArrayIndexOutOfBoundsException.
		String tmp = desc.substring(1, desc.length() - 1);
		String[] parts = tmp.split(";");
		return Integer.parseInt(parts[0]);
	}

	private static Rectangle extractRectangle(String desc)
	{
		// desc is like [state;x,y,width,height]
		String tmp = desc.substring(1, desc.length() - 1);
		String[] parts = tmp.split(";");
		String[] parts2 = parts[1].split(",");
		Rectangle r = new Rectangle(Integer.parseInt(parts2[0]), Integer.parseInt(parts2[1]), Integer.parseInt(parts2[2]), Integer.parseInt(parts2[3]));
		// check size, otherwise reduce
		Rectangle limits = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (r.height > limits.height)
			r.height = limits.height;
		if (r.width > limits.width)
			r.width = limits.width;
		// check position against the area covered by all screens
		Rectangle screens = new Rectangle(limits);
		for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			screens = screens.union(gd.getDefaultConfiguration().getBounds());
		if (r.x > screens.x + screens.width - r.width)
			r.x = screens.x + screens.width - r.width;
		if (r.y > screens.y + screens.height - r.height)
			r.y = screens.y + screens.height - r.height;
		return r;
	}

	/**
	 * Check if a window with the given parameters is visible on the current screen configuration.
	 * 
	 * @return true iff parts of the window are visible in a screen
	 */
	public static boolean isWindowVisible(Rectangle window)
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] lstGDs = ge.getScreenDevices();
		for (GraphicsDevice gd : lstGDs)
		{
			for (GraphicsConfiguration config : gd.getConfigurations())
			{
				if (isWindowVisible(window, config.getBounds()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Check if a window is (partially) visible on a given screen.
	 */
	static boolean isWindowVisible(Rectangle window, Rectangle screen)
	{
		// At least 50 pixels must overlap horizontally, 20 below the top edge, and 60 above the
		// bottom edge, so the title bar stays reachable.
		if (window.getMaxX() - 50 < screen.getMinX())
			return false;
		if (window.getMinX() + 50 > screen.getMaxX())
			return false;
		if (window.getMinY() + 60 > screen.getMaxY()) // 60: usually over footer
			return false;
		if (window.getMinY() + 20 < screen.getMinY()) // 20 over header
			return false;
		return true;
	}

	/**
	 * Get information about all windows for saving into a file.
	 * 
	 * @return Human readable state description of all windows concatenated as a string as title=[state;x,y,width,height];;;{next window}
	 */
	public static String getAllWindowStates()
	{
		StringBuilder builder = new StringBuilder(1000);
		for (Map.Entry<String, String> e : settings.entrySet())
		{
			builder.append(e.getKey());
			builder.append('=');
			builder.append(e.getValue());
			builder.append(";;;");
		}
		return builder.toString();
	}

	public static void setAllWindowStates(String allStates)
	{
		// drop old settings
		settings.clear();
		// extract setting fragments
		String[] parts = allStates.split(";;;");
		for (String part : parts)
		{
			// extract "="
			int pos = part.lastIndexOf('=');
			if (pos >= 0)
			{
				String name = part.substring(0, pos);
				String desc = part.substring(pos + 1);
				settings.put(name, desc);
			}
		}
	}
}
