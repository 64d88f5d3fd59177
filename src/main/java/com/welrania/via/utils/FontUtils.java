package com.welrania.via.utils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

/**
 * The fonts labels can be drawn with: the font families installed on this computer.
 */
public final class FontUtils {

	/** Tried in this order for the default font; the logical font "SansSerif" always exists. */
	private static final String[] DEFAULT_FONTS = { "Helvetica", "Arial", "DejaVu Sans", "Liberation Sans", Font.SANS_SERIF };

	private FontUtils() {
	}

	/** Listing the fonts can take a while, so it is done once, on first use. */
	private static final class Holder {
		/**
		 * The JVM initializes Holder when it is first used, so the listing runs once even when
		 * several threads ask at the same time.
		 */
		static final String[] FONTS = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}

	/**
	 * The names of the installed font families, sorted. The array is shared: do not change it.
	 */
	public static String[] supportedFonts() {
		return Holder.FONTS;
	}

	/**
	 * The installed font that best matches the name: the font of that name, else one whose name
	 * differs only in case, else the first whose name starts with it (case ignored), else the
	 * default font. A null or empty name gives the default font.
	 */
	public static String getBestFontMatch(final String fontName) {
		if (fontName != null && !fontName.isEmpty()) {
			final String[] fonts = supportedFonts();
			for (final String font : fonts) {
				// This exact-match pass runs before the case-insensitive one. An exact name
				// therefore wins even if a name differing only in case comes earlier in the array.
				if (font.equals(fontName)) {
					return font;
				}
			}
			for (final String font : fonts) {
				if (font.equalsIgnoreCase(fontName)) {
					return font;
				}
			}
			// Both sides are lowered the same way. The prefix match takes the first family in
			// array order, for example "dejavu" finds "DejaVu Sans" if no earlier name starts with
			// it.
			final String lower = fontName.toLowerCase();
			for (final String font : fonts) {
				if (font.toLowerCase().startsWith(lower)) {
					return font;
				}
			}
		}
		return getDefaultFontName();
	}

	/** The first of Helvetica, Arial, DejaVu Sans and Liberation Sans installed, else "SansSerif". */
	public static String getDefaultFontName() {
		// The outer loop runs over the preferred names, so the order of DEFAULT_FONTS decides and
		// not the order of the installed fonts.
		for (final String name : DEFAULT_FONTS) {
			for (final String font : supportedFonts()) {
				if (font.equals(name)) {
					return font;
				}
			}
		}
		return Font.SANS_SERIF;
	}
}
