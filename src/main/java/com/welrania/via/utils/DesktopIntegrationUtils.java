package com.welrania.via.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands links to the programs of the desktop.
 */
public final class DesktopIntegrationUtils {
	private static final Logger log = LogManager.getLogger(DesktopIntegrationUtils.class);

	private DesktopIntegrationUtils() {
	}

	/**
	 * Opens the address in the default browser, or a "mailto:" address in the default mail
	 * program. Where the desktop cannot do that, or the address is malformed, the failure is
	 * logged and nothing else happens.
	 */
	public static void openUrlInBrowser(final String url) {
		try {
			final URI uri = new URI(url);
			// An address without a scheme has a null scheme, which does not match "mailto", so it
			// is browsed.
			final boolean isMail = "mailto".equalsIgnoreCase(uri.getScheme());
			final Desktop.Action action = isMail ? Desktop.Action.MAIL : Desktop.Action.BROWSE;
			// Checked before getDesktop(), which throws when the desktop is unsupported. The check
			// is made for the exact action used below.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
				log.error("The desktop cannot open " + url);
				return;
			}
			if (isMail) {
				Desktop.getDesktop().mail(uri);
			} else {
				Desktop.getDesktop().browse(uri);
			}
		} catch (final URISyntaxException | IOException | UnsupportedOperationException | SecurityException e) {
			log.error("Could not open " + url, e);
		}
	}
}
