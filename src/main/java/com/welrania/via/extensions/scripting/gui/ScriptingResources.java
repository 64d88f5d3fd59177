package com.welrania.via.extensions.scripting.gui;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resource handler for the scripting plug-in.
 */
public abstract class ScriptingResources {
    private static final Logger log = LogManager.getLogger(ScriptingResources.class);
    /**
     * Set on the first call and reused afterwards, so the font resource is read at most once.
     */
    private static Font consoleFont;

    /**
     * Gets a font to be used for the console GUI element.
     *
     * @param size the size of the font to derive
     *
     * @return the newly derived font with the indicated size
     *
     * @throws NullPointerException if the custom console font could not be loaded or another failure occurred and the
     * default fallback could not be loaded.
     */
    public static Font getConsoleFont(final float size) {
        if (consoleFont == null) {
            // fallback font
            Font fallbackFont = Font.getFont(Font.MONOSPACED);

            // load custom font
            Font myFont = fallbackFont;
            try {
                final InputStream inputStream = ScriptingResources.class
                      .getClassLoader()
                      .getResourceAsStream("com/welrania/via/extensions/scripting/Inconsolata.otf");
                if (inputStream == null) {
                    log.error("font file not found!");
                }
                myFont = Font.createFont(Font.TRUETYPE_FONT, inputStream);
                inputStream.close();
            } catch (FontFormatException | IOException e) {
                log.error("Could not load custom font.", e);
            }

            // This caches whichever font resulted, including the fallback, so a failed load is not
            // retried on later calls.
            consoleFont = myFont;

        }

        // The float overload sets the point size and returns a new Font, leaving the cached base
        // font unchanged.
        return consoleFont.deriveFont(size);
    }
}
