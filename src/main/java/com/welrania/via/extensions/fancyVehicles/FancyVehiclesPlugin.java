/*
 * Describes the plugin by name, version strings and description, and supplies one fresh
 * FancyVehiclesExtension per call. The plugin counts as licensed only when a manager is given and
 * it reports at least one of the listed features.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class FancyVehiclesPlugin implements LicensedPlugin {

	@Override
	public String getName() {
		return "Fancy Vehicles";
	}

	@Override
	public String getVersion() {
		return "1.7.0";
	}

	@Override
	public String getDescription() {
		return "Displays vehicles in a fancy way";
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	
	@Override
	public int getMinorVersion() {
		return 2;
	}
	
	@Override
	public String getCopyright() {
		return "© 2011-2017 Example Vendor, © 2018 Sample Vendor";
	}

	@Override
	public List<ViaExtension> getExtensions() {
		List<ViaExtension> exts = new ArrayList<>(1);
		exts.add(new FancyVehiclesExtension());
		return exts;
	}

	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		// A null manager yields false rather than an exception.
		return licenseManager != null
				&& licenseManager.hasOneFeatureOf(new String[] { "viaFancyveh1", "PVis", "Via1", "Via1Edu" });
	}
	
	
}
