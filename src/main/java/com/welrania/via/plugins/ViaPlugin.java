package com.welrania.via.plugins;

import com.welrania.via.extensions.ViaExtension;

import java.util.List;

/**
 * A ViaPlugin
 *
 */
public interface ViaPlugin {

  /**
   * Get the name of the plugin (without version information)
   *
   * @return the name
   */
  public String getName();

  /**
   * Get the full version (i.e. major.minor.microversion)
   *
   * @return the version
   */
  public String getVersion();

  /**
   * The text and version accessors carry no documented format, so callers should not parse them.
   */
  public String getDescription();

  public int getMajorVersion();

  public int getMinorVersion();

  public String getCopyright();

  /**
   * These are the extensions this plugin contributes to the application.
   */
  public List<ViaExtension> getExtensions();
}
