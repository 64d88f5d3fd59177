/*
 * Reads build metadata once, when the class loads, from a classpath resource named revision.txt
 * and exposes it as constants. The static initializer takes the first four lines in order as
 * revision, build date, version and release type. A missing resource, or any absent line, leaves
 * that field at its fallback. The build id is derived from the date string by idFromDate.
 */
package com.welrania.via;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides revision info read from a txt file on the classpath.
 */
public final class ViaRevision {

  private final static Logger log = LogManager.getLogger(ViaResource.class);

  public static final String REVISION;

  public static final String BUILD_DATE;

  public static final String RELEASETYPE;

  public static final Long BUILD_ID;
  
  public static final String VERSION;

  static {
    final URL url = ViaResource.getAsURL("revision.txt");
    String rev = null;
    String date = null;
    String ver = null;
    String type = null;

    // If a read fails, the lines read before it are kept and the rest fall back below.
    if (url != null) {
      BufferedReader r = null;
      try {
        r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
        rev = r.readLine();
        date = r.readLine();
        ver = r.readLine();
        type = r.readLine();
      } catch (final IOException e) {
        log.warn("Could not read all revision information");
      } finally {
        if (r != null) {
          try {
            r.close();
          } catch (final IOException e) {
            log.warn("Could not close stream.", e);
          }
        }
      }
    }

    REVISION = rev == null ? "unknown" : rev;
    BUILD_DATE = date == null ? "unknown" : date;
    VERSION = ver == null ? "unknown" : ver;
    // BUILD_ID stays null when the date line is absent or not in the expected shape.
    BUILD_ID = date == null ? null : idFromDate(date);
    RELEASETYPE = type == null ? "stable" : type;
  }

  private static Long idFromDate(final String date) {
    // Expects exactly 19 characters with six numeric fields at offsets 0-3, 5-6, 8-9, 11-12, 14-15
    // and 17-18; the characters between fields are skipped, not checked.
    if (date == null || date.length() != 19) {
      return null;
    }
    try {
      // Each field after the first shifts the running total two decimal digits left, so the six
      // fields join into one 14-digit number in field order.
      long id = 0;
      id += Integer.parseInt(date.substring(0, 4));
      id = id * 100 + Integer.parseInt(date.substring(5, 7));
      id = id * 100 + Integer.parseInt(date.substring(8, 10));
      id = id * 100 + Integer.parseInt(date.substring(11, 13));
      id = id * 100 + Integer.parseInt(date.substring(14, 16));
      id = id * 100 + Integer.parseInt(date.substring(17));
      return id;
    } catch (final Exception e) {
      return null;
    }
  }

  private ViaRevision() {
    // utility class: do not instantiate
  }
}
