package com.welrania.via.utils;

import com.welrania.via.ViaResource;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the FontAwesome icon font and some of its symbols.
 */
public class FontAwesome {

	/** Log4j2 logger. */
	private static final Logger log = LogManager.getLogger(FontAwesome.class);

	/** The font. */
	private static final Font FONT;

	/** Fontawesome symbol. */
	public static final String FA_FILE_O = "\uf016";

	/** Fontawesome symbol. */
	public static final String FA_ARROW_CIRCLE_DOWN = "\uf0ab";

	static {
		// FONT stays null if the resource cannot be read or parsed; getFont then throws
		// NullPointerException.
		Font loadedFont = null;
		try (InputStream is = ViaResource.class
				.getResourceAsStream("/com/welrania/via/fonts/fontawesome-webfont.ttf");) {
			loadedFont = Font.createFont(Font.TRUETYPE_FONT, is);
		} catch (FontFormatException | IOException e) {
			log.error("Could not load FontAwesome.", e);
		}
		FONT = loadedFont;
	}

	/**
	 * Returns a {@link Font} object.
	 *
	 * @param fontSize the font size.
	 *
	 * @return the font object.
	 */
	public static Font getFont(float fontSize) {
		// Derives a plain-style copy at the requested size; the shared base font is not changed.
		return FONT.deriveFont(Font.PLAIN, fontSize);
	}
}
