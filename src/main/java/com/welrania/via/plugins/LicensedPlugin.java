package com.welrania.via.plugins;

import com.welrania.via.ViaLicenseManager;

/**
 * Interface for plugins that require a license.
 */
public interface LicensedPlugin extends ViaPlugin{

	/**
	 * Check if the user has a valid license for this plugin.
	 * @param licenseManager the VIA license manager
	 * @return true if a valid license is available
	 */
	public abstract boolean hasValidLicense(ViaLicenseManager licenseManager);
}
