package com.welrania.via.gui.icons;

import com.welrania.via.ViaResource;

import javax.swing.Icon;

/**
 * The small icons the GUI shares (buttons, popups, collapsible panels), loaded from the image files
 * of this package. The number in a name is the icon's height in pixels.
 */
public final class DefaultViaIcons
{
	/**
	 * All icons load once when this class initialises, and every use shares the same instance.
	 */
	public static final Icon GEAR_24 = load("gear_24.png");
	public static final Icon GEAR_POPUP_16 = load("gear_popup_16.png");
	public static final Icon MINUS_16 = load("minus_16.png");
	public static final Icon PLUS_16 = load("plus_16.png");
	public static final Icon SHOW_POPUP_12 = load("show_popup_12.png");
	public static final Icon TRIANGLE_CIRCLE_DOWN_13 = load("triangle_circle_down_13.png");
	public static final Icon TRIANGLE_DOWN_16 = load("triangle_down_16.png");
	public static final Icon TRIANGLE_RIGHT_16 = load("triangle_right_16.png");
	public static final Icon X_16 = load("x_16.png");

	private DefaultViaIcons()
	{
	}

	private static Icon load(final String filename)
	{
		return ViaResource.getIcon(DefaultViaIcons.class, filename);
	}
}
