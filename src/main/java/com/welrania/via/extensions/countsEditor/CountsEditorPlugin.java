/*
 * Describes the counts editor plugin through fixed name and version data, a single extension that
 * installs the editor, and a license check against one product code.
 */
package com.welrania.via.extensions.countsEditor;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class CountsEditorPlugin implements LicensedPlugin {
	private static final String productCode = "Via1SI";

	@Override
	public String getName() {
		return "Car Counts Editor";
	}

	@Override
	public String getVersion() {
		return "0.1.0";
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public String getCopyright() {
		return "©  2018 Example Software GmbH, © 2013 - 2017 Example Systems AG";
	}

	@Override
	public List<ViaExtension> getExtensions() {
		List<ViaExtension> extensions = new ArrayList<>();
		extensions.add(new CountsEditorExtension());
		return extensions;
	}

	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		// A null license manager counts as unlicensed; otherwise the plugin is licensed when the
		// manager reports the product code as one of its features.
		return (licenseManager != null) && licenseManager.hasOneFeatureOf(new String[] { productCode });
	}
}
