package com.welrania.via.extensions.roadpricing;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a road pricing scheme on the network, highlighting tolled links in
 * another colour
 */
public class RoadPricingPlugin implements LicensedPlugin {

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 6;
	}

	/**
	 * @return A short name for this plugin
	 */
	@Override
	public String getName() {
		return "Road Pricing";
	}

	/**
	 * @return A short description for this plugin
	 */
	@Override
	public String getDescription() {
		return "Allows loading, display of and analysis of road pricing scenarios";
	}

	/**
	 * @return The plugin's copyright
	 */
	@Override
	public String getCopyright() {
		return "© 2018 Example Software Ltd; © 2011-2017 Sample Labs Inc";
	}

	/**
	 * @return The plugin's version
	 */
	@Override
	public String getVersion() {
		// Kept in step with the major and minor numbers above, 0 and 6.
		return "0.6.0";
	}

	/**
	 * @return An implementation of {@link ViaExtension}
	 */
	@Override
	public List<ViaExtension> getExtensions() {
		// Sized for the single extension this plugin provides.
		List<ViaExtension> exts = new ArrayList<ViaExtension>(1);
		exts.add(new RoadPricingExtension());
		return exts;
	}

	/**
	 * @return Whether a feature justifying this plugin is part of the current
	 *         VIA license
	 */
	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		// A null license manager counts as unlicensed; any one of the listed features is enough.
		return licenseManager != null && licenseManager
				.hasOneFeatureOf(new String[] { "viaRoadpricing1", "PVis", "Via1Edu" });
	}
}
