/*
 * Describes the transit plugin to the host, hands out a fresh TransitExtension on each
 * getExtensions call, and reports a valid license only when the given license manager exists and
 * grants at least one of three accepted features.
 */
package com.welrania.via.extensions.transit;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the transit extensions.
 */
public class TransitPlugin implements LicensedPlugin {

  private static final String LICENSE_KEY = "viaTransit1";

  @Override
  public String getName() {
    return "Transit";
  }

  @Override
  public String getVersion() {
    return "1.2.0";
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public int getMajorVersion() {
    return  1;
  }

  @Override
  public int getMinorVersion() {
    return 2;
  }

  @Override
  public String getCopyright() {
    return "© 2011-2012 Example Software AG";
  }

  @Override
  public List<ViaExtension> getExtensions() {
    List<ViaExtension> exts = new ArrayList<>(1);
    exts.add(new TransitExtension());
    return exts;
  }

  @Override
  public boolean hasValidLicense(ViaLicenseManager licenseManager) {
    // A null manager yields false instead of an exception; any single feature from the array is
    // enough.
    return licenseManager != null && licenseManager.hasOneFeatureOf(new String[]{LICENSE_KEY, "PVis", "Via1Edu"});
  }

}
