package com.welrania.via.extensions.emissions;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.ViaPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Emissions plugin entry class
 */
public class EmissionsPlugin implements ViaPlugin {
  /**
   * Feature key checked together with a second feature name when deciding whether the extension is
   * offered.
   */
  private static final String LICENSE_KEY = "viaEmissions1";
  private final ViaLicenseManager licenseManager;

  /**
   * Create a new emissions plugin, storing references to the services
   * it needs when creating the extensions
   * @param licenseManager The license manager
   */
  public EmissionsPlugin(final ViaLicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Override
  public String getName() {
    return "Emissions";
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  @Override
  public String getDescription() {
    return "Supports analysis of emissions calculated by the MATSim emissions extension.";
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public String getCopyright() {
    return "© 2018 Sample Vendor, © 2016-2017 Prior Vendor";
  }

  @Override
  public List<ViaExtension> getExtensions() {
    List<ViaExtension> exts = new ArrayList<>(1);
    // The null check lets a plugin created without a license manager load with no extensions
    // instead of failing.
    if (licenseManager!=null && licenseManager.hasOneFeatureOf(LICENSE_KEY,"Via1Edu")) {
      exts.add(new EmissionsExtension());
    }
    return exts;
  }
}
